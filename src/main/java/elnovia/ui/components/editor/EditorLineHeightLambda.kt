package elnovia.ui.components.editor

import androidx.compose.ui.unit.Dp
import elnovia.ElnoviaContext

/**
 * Effective line height of the monospaced editor paragraph font.
 */
private object EditorLineHeightLambda : Function1<ElnoviaContext, Dp> {
    override operator fun invoke(context: ElnoviaContext): Dp =
        context.paragraphMonospacedEditorFontMetrics().effectiveLineHeight
}

/*
 * Supplies the editor line height as the effective line height of the paragraph's monospaced
 * editor font metrics.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import elnovia.ElnoviaContext

internal object EditorLineHeightLambda : @Composable (ElnoviaContext) -> Dp {
    @Composable override operator fun invoke(context: ElnoviaContext): Dp =
        context.paragraphMonospacedEditorFontMetrics().effectiveLineHeight
}

/*
 * Composable that runs the postline renderer on the supplied context, passing the widget's list of
 * Long-and-postline pairs together with the editor data metadata.
 */
package elnovia.ui.components.editor

import andel.lines.Postline
import androidx.compose.runtime.Composable
import fleet.util.openmap.BoundedOpenMap
import elnovia.ElnoviaContext

internal class PostlineBoundaryContent(
    private val postlineRenderer: @Composable ElnoviaContext.(lines: List<Pair<Long, Postline>>, meta: BoundedOpenMap<EditorData, Any?>) -> Unit,
    private val postlineWidget: PostlineWidget,
    private val editorDataMeta: BoundedOpenMap<EditorData, Any?>,
) : @Composable (ElnoviaContext) -> Unit {

    @Composable override fun invoke(boundary: ElnoviaContext) {
        boundary.postlineRenderer(postlineWidget.postlines, editorDataMeta)
    }
}

/*
 * Composable that wraps postline rendering in a boundary on the given context. Inside the
 * boundary, a new content closure is built from the same renderer, widget and metadata, and it is
 * invoked with the boundary's receiver context.
 */
package elnovia.ui.components.editor

import andel.lines.Postline
import androidx.compose.runtime.Composable
import fleet.util.openmap.BoundedOpenMap
import elnovia.ElnoviaContext
import elnovia.ui.core.boundary

internal class PostlineBoundary(
    private val postlineRenderer: @Composable ElnoviaContext.(lines: List<Pair<Long, Postline>>, meta: BoundedOpenMap<EditorData, Any?>) -> Unit,
    private val postlineWidget: PostlineWidget,
    private val editorDataMeta: BoundedOpenMap<EditorData, Any?>,
) : @Composable (ElnoviaContext) -> Unit {

    @Composable override fun invoke(context: ElnoviaContext) {
        context.boundary { PostlineBoundaryContent(postlineRenderer, postlineWidget, editorDataMeta)(this) }
    }
}

/*
 * Places each widget above the editor at its own position, wrapped together with its overlay cell
 * and measured under the incoming constraints, then reports a fixed size.
 */
package elnovia.ui.components.editor

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import elnovia.Cell
import elnovia.ui.core.LayoutContext
import elnovia.ui.core.LayoutNode
import elnovia.ui.core.NodeLayoutThunk
import elnovia.ui.core.NodeWithOverlays
import elnovia.ui.core.Overlay

// Layout of the widgets placed above the editor.
internal class AboveWidgetsLayoutLambda(
    private val widgetsAboveEditor: List<Pair<LayoutNode, Cell<List<Overlay>>>>,
    private val size: IntSize
) : Function2<LayoutContext, Constraints, IntSize> {
    override fun invoke(scopeContext: LayoutContext, constraints: Constraints): IntSize {
        widgetsAboveEditor.forEach { (layout, overlays) ->
                    with(scopeContext) {
                        place(
                    layout.position, NodeLayoutThunk(NodeWithOverlays(layout, overlays),
                        constraints))
                    }
        }

                // The reported size is the one passed in at construction, so the placed widgets do
                // not change it.
                return size
    }
}

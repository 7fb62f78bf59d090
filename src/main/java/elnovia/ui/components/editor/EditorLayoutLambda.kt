/*
 * Runs one layout pass for an editor. It adds up to two overlays, each keyed by a host key read
 * from the editor's meta, then places the widgets below the editor, then places the inline
 * interlines across the given width, and returns a fixed size. The first overlay draws this
 * editor's own interline and postline widgets in its host. The second gives the same interline
 * layouts to a parent editor's host through InterlinePlacementLambda.
 */
package elnovia.ui.components.editor

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import elnovia.Cell
import elnovia.ID
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LayoutContext
import elnovia.ui.core.LayoutNode
import elnovia.ui.core.NodeLayoutThunk
import elnovia.ui.core.NodeWithOverlays
import elnovia.ui.core.Overlay

// Layout of the editor's interline overlays, the widgets below the editor and the inline interlines.
internal class EditorLayoutLambda(
    private val editorData: EditorData,
    private val widgetsBelowEditor: List<Pair<LayoutNode, Cell<List<Overlay>>>>,
    private val interlinesWithLayouts: List<Pair<InterlineWidget, LayoutBuilder>>,
    private val width: Int,
    private val size: IntSize,
    private val postlinesWithLayouts: List<Pair<PostlineWidget, LayoutBuilder>>,
    private val effectiveLineHeight: Dp
) : Function2<LayoutContext, Constraints, IntSize> {
    override fun invoke(scopeContext: LayoutContext, constraints: Constraints): IntSize {
        // Without InterlineHostKeyEditorDataKey the own-host overlay is skipped, but the
        // below-editor widgets and inline interlines are still placed.
        val myHostKey = editorData.meta[InterlineHostKeyEditorDataKey]
        if (myHostKey != null) {
                    with(scopeContext) {
                        overlay(
                    Overlay(
                        ID(),
                        myHostKey,
                        draw = {
                            WidgetOverlay(interlinesWithLayouts, postlinesWithLayouts, effectiveLineHeight, it)
                    }
                    ))
                    }
        }
        val parentHostKey = editorData.meta[ParentInterlineHostKeyEditorDataKey]
        if (parentHostKey != null) {
                    scopeContext.overlay(
                Overlay(
                    scopeContext.ID(),
                    parentHostKey,
                    draw = InterlinePlacementLambda(interlinesWithLayouts)
                ))

        }
        // Each below-editor widget keeps its own position and is measured with the same
        // constraints this layout was given.
        widgetsBelowEditor.forEach { (layout, overlays) ->
                    with(scopeContext) {
                        place(
                    layout.position, NodeLayoutThunk(NodeWithOverlays(layout, overlays),
                        constraints))
                    }
        }

                with(scopeContext) {
                    placeInlineInterlines(interlinesWithLayouts, width)
                }
                
                return size
    }
}

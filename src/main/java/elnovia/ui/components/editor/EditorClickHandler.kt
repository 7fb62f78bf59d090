/*
 * Handles a pointer click in the editor by turning hover state into an action and then resetting
 * the hover. The click point is mapped to a document offset through the viewport. A hovered
 * hyperlink wins over errors under the pointer. When either applies, the action runs in a context
 * built for this editor's focus node. The hover is reset after every click, whether or not an
 * action ran.
 */
package elnovia.ui.components.editor

import andel.editor.Document
import andel.editor.EditorScrollKind
import andel.intervals.Interval
import andel.operation.captureOffset
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import elnovia.ClosureContext
import elnovia.StateCell
import elnovia.model.CommonTrigger
import elnovia.model.components.editor.MarkupData
import elnovia.model.performAction
import elnovia.readNonReactive
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import elnovia.ui.events.HandlerScope

class EditorClickHandler(
    private val density: Density,
    private val hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>>,
    private val hoverDataState: StateCell<EditorHoverData?>,
    private val viewportRef: (ClosureContext) -> EditorViewport,
    private val focusNode: FocusNode,
    private val originalDocument: State<Document>,
    private val editorDataRef: State<EditorData>,
) : (HandlerScope, PointerInputChange) -> Unit {

    override fun invoke(scope: HandlerScope, change: PointerInputChange) {
        // The pointer position is in pixels; the density turns it into dp before the viewport maps
        // it to an offset.
        val offsetInViewport = viewportRef(scope).pointToOffset(with(density) { change.position.toDpOffset() }).offset
        // A hovered hyperlink takes precedence over quick fixes
        val targetCommonTrigger = when {
            hoveredHyperlinkIntervals.readNonReactive().isNotEmpty() -> CommonTrigger.FollowHyperLink
            hoverDataState.readNonReactive().hasErrors() -> CommonTrigger.QuickFixes
            else -> null
        }
        if (targetCommonTrigger != null) {
            // A new HandlerScope on this editor's focus node, marked as a mouse event, is built
            // instead of using the incoming scope. Its target offset is captured against the
            // original document, and it is given one click and no scrolling.
            val context = HandlerScope(focusNode, Initiator.MouseEvent).actionContext
                .awareOfAddCaretMode()
                .withTargetOffset(originalDocument.value.captureOffset(offsetInViewport))
                .withClickCount(1)
                .withScrollKind(EditorScrollKind.None)
            context.performAction(targetCommonTrigger)
        }
        // A null offset, point and interval list report that nothing is hovered, so each click
        // ends the current hover.
        hoveredEditor(hoverDataState, editorDataRef, null, null, null)
    }
}

/*
 * Tracks the pointer moving over the editor and works out which hoverable markup lies under it. It
 * reads only the first pointer change. It recomputes the hover when the pointer moved or when the
 * keyboard modifiers changed since the last update. It finds the text chunk holding the offset,
 * turns that chunk's intervals into document offsets, and passes the hoverable ones to
 * hoveredEditor. An ongoing drag or a consumed event resets the hover instead.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isPrimaryPressed
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.components.editor.HoverableKind
import elnovia.readNonReactive
import elnovia.ui.events.KeyboardModifiers
import elnovia.windowManagement.api.ModifiersState

class EditorMoveHandler(
    private val editorHoverState: MutableState<Boolean>,
    private val kbModifiers: StateCell<ModifiersState>,
    private val dragStateCell: StateCell<EditorDragState>,
    private val viewportRef: (ClosureContext) -> EditorViewport,
    private val context: ElnoviaContext,
    private val hoverDataState: StateCell<EditorHoverData?>,
    private val editorDataRef: State<EditorData>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, moveEvent: PointerEvent) {
        val move = moveEvent.changes[0]
        if (!move.isConsumed) {
            editorHoverState.value = true
        }
        // A move also counts as on-screen when the previous timestamp equals the current one, even
        // if the position did not change.
        val movedOnScreen = move.position != move.previousPosition || move.uptimeMillis == move.previousUptimeMillis
        val keyboardModifiers = KeyboardModifiers.state
        // With the primary button pressed, the hover is left unchanged and the stored modifiers
        // are not updated.
        if (!moveEvent.buttons.isPrimaryPressed
            && (movedOnScreen || kbModifiers.readNonReactive() != keyboardModifiers)
        ) {
            val point = with(scope) { move.position.toDpOffset() }
            if (dragStateCell.readNonReactive().originPoint != null || move.isConsumed) {
                hoveredEditor(hoverDataState, editorDataRef, null, null, null)
            } else {
                val viewportOffset = viewportRef(context).pointToOffset(point, true)
                val offset = viewportOffset.offset
                // A chunk holds offsets in [start, end). The last chunk in the document also
                // accepts its end offset, so the position just past the final character still
                // finds a chunk.
                val chunk = viewportRef(context).textChunks.values
                    .find { it.start <= offset && (offset < it.end || it.lastInDocument) }
                if (chunk != null && (viewportOffset.coversText
                            || coversSpaceWidthAreaAfterChunk(chunk, viewportRef(context), point))
                ) {
                    // Shift chunk-relative intervals to document offsets and keep the hoverable ones under the pointer
                    val intervals = chunk.relativeIntervals
                        .map { it.copy(from = it.from + chunk.start, to = it.to + chunk.start) }
                        .filter {
                            // Example: with chunk start 100, a relative interval 3..7 becomes
                            // 103..107 and is kept for offset 105. A zero-width interval is kept
                            // only when both its ends equal the offset.
                            it.data.attributesKey().hover != HoverableKind.NotHoverable
                                    && (it.from <= offset && offset < it.to || it.from == offset && it.to == offset)
                        }
                    // The last argument is true when only the keyboard modifiers changed and the
                    // pointer did not move.
                    hoveredEditor(
                        hoverDataState,
                        editorDataRef,
                        offset,
                        point,
                        intervals,
                        !movedOnScreen
                    )
                } else {
                    hoveredEditor(hoverDataState, editorDataRef, null, null, null)
                }
            }
            // The modifiers are stored only on this path, so the next comparison is made against
            // the last state that triggered a hover update.
            kbModifiers.update { keyboardModifiers }
        }
    }
}

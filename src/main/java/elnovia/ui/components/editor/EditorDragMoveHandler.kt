/*
 * Handles each drag movement. Once a drag has an origin, it records the new pointer point in the
 * shared drag state. When both drag anchors still resolve, it may move the carets and perform a
 * selection action. That happens when rectangle selection is active or when the target offset
 * differs from the last one. The start handler must have filled the origin point and anchors
 * first; otherwise a move changes nothing.
 */
package elnovia.ui.components.editor

import andel.editor.CaretPosition
import andel.editor.EditorScrollKind
import andel.operation.captureOffset
import fleet.compose.theme.events.DragPosition
import elnovia.ClosureContext
import elnovia.StateCell
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.performAction
import elnovia.readNonReactive
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import elnovia.ui.events.HandlerScope
import elnovia.ui.events.KeyboardModifiers
import elnovia.windowManagement.api.ModifierKey
import elnovia.windowManagement.extensions.ALT_OPTION
import elnovia.windowManagement.extensions.SHIFT

internal class EditorDragMoveHandler(
    private val dragStateCell: StateCell<EditorDragState>,
    private val editorModel: EditorModel,
    private val viewportRef: (ClosureContext) -> EditorViewport,
    private val focusNode: FocusNode
) {
    operator fun invoke(context: HandlerScope, dragPosition: DragPosition) {
        val dragState = dragStateCell.readNonReactive()
        dragState.originPoint?.let {
            // The target point is written even when the anchors are missing or fail to resolve, so
            // the state keeps tracking the latest pointer position during any drag that has an
            // origin.
            dragStateCell.update { it.copy(targetPoint = dragPosition.sourceRelative) }
            if (dragState.originAnchor != null && dragState.lastTargetAnchor != null) {
                val document = editorModel.editor.document

                // Anchors are resolved against the current document, so edits made since the drag
                // began shift them. A null result means an anchor no longer resolves, and the rest
                // of the move is skipped.
                val originOffset = document.resolveAnchor(dragState.originAnchor)
                val lastTargetOffset = document.resolveAnchor(dragState.lastTargetAnchor)
                val origin = dragState.originPoint

                if (originOffset != null && lastTargetOffset != null) {
                    val viewportOffset = viewportRef(context).pointToOffset(dragPosition.sourceRelative)
                    val targetOffset = viewportOffset.offset

                    // Alt without Shift selects a rectangle
                    val modifiers = KeyboardModifiers.state
                    // For example, Alt alone gives true, while Alt with Shift gives false, so that
                    // combination takes the plain caret-with-selection path.
                    val isRectangleSelection = (modifiers.has(ModifierKey.ALT_OPTION) && !modifiers.has(ModifierKey.SHIFT))
                    // Outside rectangle mode, a move that stays on the last target offset does
                    // nothing, which avoids repeated mutations and actions. In rectangle mode
                    // every move is processed, and the action receives the fresh pointer point.
                    if (isRectangleSelection || targetOffset != lastTargetOffset) {
                        editorModel.mutate(
                            MoveCaretsMutation(dragState, targetOffset)
                        )

                        // Carets captured at drag start are turned back into offsets. A caret
                        // whose offset or either selection end fails to resolve is dropped instead
                        // of being passed with a partial position.
                        val originalCaretPositions = dragState.originalCaretAnchors.mapNotNull {
                            val positionOffset = document.resolveAnchor(it.offset)
                            val positionStart = document.resolveAnchor(it.selectionStart)
                            val positionEnd = document.resolveAnchor(it.selectionEnd)
                            if(positionOffset == null || positionStart == null || positionEnd == null) return@mapNotNull null
                            CaretPosition(offset = positionOffset, selectionStart = positionStart, selectionEnd = positionEnd )
                        }

                        val targetCommonTrigger = if(isRectangleSelection) {
                            CommonTrigger.SelectRectangle
                        } else {
                            CommonTrigger.SetCaretWithSelection
                        }

                        // A new mouse-initiated scope on the editor's focus node supplies the
                        // action context, rather than the scope passed into this handler.
                        with(HandlerScope(focusNode, Initiator.MouseEvent)) {
                            // The action gets both pixel points, the captured origin and target
                            // offsets, the drag's click count, the smallest scroll kind and the
                            // surviving original caret positions.
                            performAction(
                                actionContext.awareOfAddCaretMode()
                                    .put(CommonDataKeys.originPoint, origin)
                                    .put(CommonDataKeys.targetPoint, dragPosition.sourceRelative)
                                    .withOriginOffset(
                                        document.captureOffset(
                                            originOffset
                                        )
                                    )
                                    .withTargetOffset(
                                        document.captureOffset(
                                            targetOffset
                                        )
                                    )
                                    .withClickCount(dragState.clickCount)
                                    .withScrollKind(EditorScrollKind.Smallest)
                                    .withOriginalCaretPositions(originalCaretPositions),
                                targetCommonTrigger,
                            )
                        }
                    }
                }
            }
        }
    }
}

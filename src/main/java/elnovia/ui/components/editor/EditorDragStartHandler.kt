/*
 * Starts an editor drag. Inside one editor mutation it maps the pointer point to a document offset
 * and creates document-lifetime anchors for that offset and for every caret's offset and selection
 * ends. It stores these, with the pixel origin, in the shared drag state that the move and end
 * handlers read.
 */
package elnovia.ui.components.editor

import andel.editor.AnchorLifetime
import fleet.compose.theme.events.DragPosition
import elnovia.ClosureContext
import elnovia.StateCell
import elnovia.ui.events.HandlerScope

internal class EditorDragStartHandler(
    private val editorModel: EditorModel,
    private val viewportRef: (ClosureContext) -> EditorViewport,
    private val dragStateCell: StateCell<EditorDragState>
) {
    operator fun invoke(context: HandlerScope, dragPosition: DragPosition) {
        editorModel.mutate {
            val viewportOffset = viewportRef(context).pointToOffset(dragPosition.sourceRelative)
            val document = document
            val originAnchor = document.createAnchor(viewportOffset.offset, AnchorLifetime.DOCUMENT)
            // The origin and last-target anchors begin at the same offset, so the first move
            // compares against the press position.
            val lastTargetAnchor = document.createAnchor(viewportOffset.offset, AnchorLifetime.DOCUMENT)
            val caretAnchors = multiCaret.carets.map {
                CaretAnchor(
                    document.createAnchor(it.offset, AnchorLifetime.DOCUMENT),
                    document.createAnchor(it.position.selectionStart, AnchorLifetime.DOCUMENT),
                    document.createAnchor(it.position.selectionEnd, AnchorLifetime.DOCUMENT)
                )
            }

            dragStateCell.update {
                it.copy(
                    originPoint = dragPosition.sourceRelative,
                    originAnchor = originAnchor,
                    lastTargetAnchor = lastTargetAnchor,
                    originalCaretAnchors = caretAnchors
                )
            }
        }
    }
}

/*
 * Finishes an editor drag by reading the stored drag state without subscribing, handing it to an
 * end mutation, and then resetting the state to its defaults.
 */
package elnovia.ui.components.editor

import elnovia.ui.events.HandlerScope
import elnovia.StateCell
import elnovia.readNonReactive
import elnovia.set

internal class EditorDragEndHandler(
    private val dragStateCell: StateCell<EditorDragState>,
    private val editorModel: EditorModel,
) {
    operator fun invoke(context: HandlerScope) {
        val dragState = dragStateCell.readNonReactive()

        editorModel.mutate(
            EditorDragEndMutation(dragState)
        )
        dragStateCell.set(EditorDragState())
    }
}

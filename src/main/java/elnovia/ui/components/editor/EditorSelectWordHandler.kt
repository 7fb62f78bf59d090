/*
 * Selects the word under the caret on a double click. The drag state is replaced with one whose
 * click count is two, and then the SelectWord trigger runs without scrolling.
 */
package elnovia.ui.components.editor

import andel.editor.EditorScrollKind
import androidx.compose.ui.input.pointer.PointerInputChange
import elnovia.StateCell
import elnovia.model.CommonTrigger
import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

class EditorSelectWordHandler(
    private val dragStateCell: StateCell<EditorDragState>,
) : (HandlerScope, PointerInputChange) -> Unit {

    override fun invoke(scope: HandlerScope, change: PointerInputChange) {
        // The drag state is replaced before the action runs, so anything that reads it afterwards
        // sees a click count of two.
        dragStateCell.update { EditorDragState(clickCount = 2) }

        scope.actionContext
            .withScrollKind(EditorScrollKind.None)
            .performAction(CommonTrigger.SelectWord)
    }
}

/*
 * Runs the terminal paste-from-clipboard action in the handler's action context without scrolling
 * the editor; the pointer change is not read.
 */
package elnovia.ui.components.editor

import andel.editor.EditorScrollKind
import androidx.compose.ui.input.pointer.PointerInputChange
import elnovia.model.FleetActionIds
import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

object EditorPasteHandler : (HandlerScope, PointerInputChange) -> Unit {
    override fun invoke(scope: HandlerScope, change: PointerInputChange) {
        scope.actionContext
            .withScrollKind(EditorScrollKind.None)
            .performAction(FleetActionIds.TerminalPasteFromClipboard.id)
    }
}

/*
 * Handles a press by converting its pixel position to dp with the stored density. It then writes a
 * mouse-click-origin menu state into the shared cell.
 */
package fleet.compose.theme.components

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import elnovia.StateCell
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import elnovia.ui.events.HandlerScope

internal class PressHandler(
  private val density: Density,
  private val focusNode: FocusNode,
  private val menuState: StateCell<MenuState?>
) : (PointerInputChange) -> Unit {
  override fun invoke(press: PointerInputChange) {
    val point = with(density) { press.position.toDpOffset() }
    // The action context comes from a handler scope for the captured focus node, marked as
    // mouse-initiated.
    val actionContext = HandlerScope(focusNode, Initiator.MouseEvent).actionContext
    menuState.update(MouseClickPointUpdate(point, actionContext))
  }
}

/*
 * Update function that discards any previous menu state and anchors the menu at the given click
 * point, keeping the supplied action context.
 */
package fleet.compose.theme.components

import androidx.compose.ui.unit.DpOffset
import elnovia.model.ActionContext

internal class MouseClickPointUpdate(
  private val point: DpOffset,
  private val actionContext: ActionContext
) : (MenuState?) -> MenuState {
  override fun invoke(state: MenuState?): MenuState =
    MenuState(
      MenuOrigin.MouseClickPoint(
        point
      ),
      actionContext
    )
}

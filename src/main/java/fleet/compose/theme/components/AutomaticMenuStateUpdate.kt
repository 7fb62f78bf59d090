/*
 * Update function that discards any previous menu state and returns an automatic-origin state
 * carrying the stored action context.
 */
package fleet.compose.theme.components

import elnovia.model.ActionContext

internal class AutomaticMenuStateUpdate(
  private val actionContext: ActionContext
) : (MenuState?) -> MenuState {
  override fun invoke(state: MenuState?): MenuState =
    MenuState(
      MenuOrigin.Automatic,
      actionContext
    )
}

package fleet.compose.theme.components

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.ActionContext

internal class MenuBuilderInvoker(
  private val menuBuilder: (ElnoviaContext, ActionContext) -> Unit,
  private val menuState: StateCell<MenuState?>
) : (ElnoviaContext) -> Unit {
  /**
   * The !! throws when the menu state is null, so this runs only while shown.
   */
  override fun invoke(withCloseablePopup: ElnoviaContext): Unit = menuBuilder(withCloseablePopup, withCloseablePopup.read(menuState)!!.actionContext)
}

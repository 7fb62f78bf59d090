/*
 * Handles a click on a menu item: actions run and may close the popup, checkboxes flip their
 * state, other kinds do nothing.
 */
package fleet.compose.theme.components

import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.performAction
import elnovia.ui.events.HandlerScope

internal val menuItemClick = { menuScope: HandlerScope, item: MenuItem ->
  when (item) {
    is MenuItem.Action -> {
      // The action gets the handler's context extended with the invokedFromMenu key.
      item.onClick(menuScope.actionContext.put(CommonDataKeys.invokedFromMenu, Unit, 0))
      if (item.closePopup) {
        performAction(menuScope.actionContext, CommonTrigger.ClosePopup)
      }
    }

    is MenuItem.CheckboxAction -> {
      item.onChange(!item.state())
    }

    else -> {}
  }
}

/*
 * Reads a submenu item's name and child items, then converts each child with toContextMenuAux to
 * build a named MenuItem.Group.
 */
package fleet.compose.theme.components

import elnovia.windowManagement.api.ApplicationMenuItem
import elnovia.windowManagement.extensions.SubmenuMenuItem
import elnovia.windowManagement.extensions.getSubmenuMenuItemItems
import elnovia.windowManagement.extensions.getSubmenuMenuItemName

/**
 * Converts a submenu into a menu group holding its converted items.
 */
internal object SubmenuToGroup : (ApplicationMenuItem<SubmenuMenuItem>) -> MenuItem.Group {
  override fun invoke(submenuMenuItem: ApplicationMenuItem<SubmenuMenuItem>): MenuItem.Group {
    val submenuMenuItemName = submenuMenuItem.getSubmenuMenuItemName()
    val items = submenuMenuItem.getSubmenuMenuItemItems()
    // map keeps the children in their original order. A submenu with no items yields a group with
    // an empty children list.
    val children = items.map { item -> item.toContextMenuAux() }
    return MenuItem.Group(
      submenuMenuItemName,
      children = children
    )
  }
}

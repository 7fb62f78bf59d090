package fleet.compose.theme.components

import elnovia.ElnoviaContext
import elnovia.ui.components.clickable
import elnovia.ui.components.list.ListItemOpts

private val checkboxItemCell = { item: MenuItem.CheckboxAction -> { listItem: ElnoviaContext, opts: ListItemOpts ->
  val colors = listItem.menuItemCellColors(opts, enabled = true)
  // A click anywhere in the cell toggles the item.
  clickable(listItem, onClick = checkboxToggle(item)) { checkboxCellContent(colors, item)(this) }
} }

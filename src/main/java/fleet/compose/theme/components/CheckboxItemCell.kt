package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.clickable
import elnovia.ui.components.list.ListItemOpts

internal val checkboxItemCell = { item: MenuItem.CheckboxAction -> @Composable { listItem: ElnoviaContext, opts: ListItemOpts ->
  val colors = listItem.menuItemCellColors(opts, enabled = true)
  // A click anywhere in the cell toggles the item.
  listItem.clickable(onClick = checkboxToggle(item)) { checkboxCellContent(colors, item)(this) }
} }

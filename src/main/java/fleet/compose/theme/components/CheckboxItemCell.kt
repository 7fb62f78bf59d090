/*
 * Wraps a checkbox item's cell content in a clickable area whose click flips the item's state
 * through checkboxToggle.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.clickable
import elnovia.ui.components.list.ListItemOpts

internal val checkboxItemCell = { item: MenuItem.CheckboxAction -> @Composable { context: ElnoviaContext, opts: ListItemOpts ->
  val colors = context.menuItemCellColors(opts, enabled = true)
  context.clickable(onClick = checkboxToggle(item)) { checkboxCellContent(colors, item)(this) }
} }

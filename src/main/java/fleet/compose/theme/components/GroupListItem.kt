/*
 * Builds the list cell for a menu group: submenuOnHoverCell handles hovering and opening,
 * groupItemCellContent draws the row, and groupSubmenuOpener supplies the nested menu. The same
 * activeSubmenuState and delay reach both the cell and the nested menu.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

internal val groupListItem = { index: Int, item: MenuItem.Group, activeSubmenuState: MutableState<ActiveSubmenuState?>, submenuDelayMs: Long ->
  @Composable { context: ElnoviaContext, opts: ListItemOpts ->
    submenuOnHoverCell(context,
                       index = index,
                       opts = opts,
                       enabled = item.enabled,
                       dropdown = item.searchOptions != null,
                       activeSubmenuState = activeSubmenuState,
                       submenuDelayMs = submenuDelayMs,
                       cellContent = groupItemCellContent(context, item),
                       openSubmenu = if (item.children.isNotEmpty()) groupSubmenuOpener(context, item, activeSubmenuState, submenuDelayMs) else null)
  }
}

package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

/**
 * Only groups with children get a submenu opener, and empty ones pass null. Search options mark
 * the cell as a dropdown.
 */
internal val groupListItem = { index: Int, item: MenuItem.Group, activeSubmenuState: MutableState<ActiveSubmenuState?>, submenuDelayMs: Long ->
  @Composable { listItem: ElnoviaContext, opts: ListItemOpts ->
    submenuOnHoverCell(listItem,
                       index = index,
                       opts = opts,
                       enabled = item.enabled,
                       dropdown = item.searchOptions != null,
                       activeSubmenuState = activeSubmenuState,
                       submenuDelayMs = submenuDelayMs,
                       cellContent = groupItemCellContent(listItem, item),
                       openSubmenu = if (item.children.isNotEmpty()) groupSubmenuOpener(listItem, item, activeSubmenuState, submenuDelayMs) else null)
  }
}

package fleet.compose.theme.components

import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

/**
 * Binds one action item into the renderer the list calls per row.
 */
private val actionListItem = { item: MenuItem.Action -> { listItem: ElnoviaContext, opts: ListItemOpts ->
  actionItemCell(listItem, item, opts)
} }

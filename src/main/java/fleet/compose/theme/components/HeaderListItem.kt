package fleet.compose.theme.components

import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

/**
 * Binds a header item into a per-row renderer with no click handler.
 */
private val headerListItem = { listItem: ElnoviaContext, item: MenuItem.Header -> { it: ListItemOpts ->
  headerItemCell(listItem, it, item.name, item.tooltip, item.tailText, item.rightIcon)
} }

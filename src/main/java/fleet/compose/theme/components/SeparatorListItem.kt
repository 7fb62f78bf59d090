package fleet.compose.theme.components

import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

/**
 * Row options are ignored, so every separator renders the same.
 */
private val separatorListItem: (listItem: ElnoviaContext,ListItemOpts) -> Unit = { listItem: ElnoviaContext, it: ListItemOpts ->
  separatorItemCell(listItem)
  Unit
}

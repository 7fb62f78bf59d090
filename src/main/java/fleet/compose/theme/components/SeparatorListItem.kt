/*
 * Supplies the separator list cell, ignoring list options and drawing separatorItemCell.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

internal val separatorListItem: @Composable (ElnoviaContext, ListItemOpts) -> Unit = { context, _ ->
  separatorItemCell(context)
}

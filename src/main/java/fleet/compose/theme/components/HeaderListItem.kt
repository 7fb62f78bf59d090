/*
 * Curries a header item into a list-cell composable that passes its name, tooltip, tail text and
 * right icon to headerItemCell.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

internal val headerListItem = { context: ElnoviaContext, item: MenuItem.Header -> @Composable { opts: ListItemOpts ->
  headerItemCell(context, opts, item.name, item.tooltip, item.tailText, item.rightIcon)
} }

/*
 * Curries an action item into a list-cell composable that draws it through actionItemCell with the
 * supplied context and options.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

internal val actionListItem = { item: MenuItem.Action -> @Composable { context: ElnoviaContext, opts: ListItemOpts ->
  actionItemCell(context, item, opts)
} }

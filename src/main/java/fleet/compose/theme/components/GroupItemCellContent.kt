/*
 * Curries a group item into the composable that draws its row through groupItemCell, using
 * groupChevronIcon as the right-icon renderer.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListItemOpts

internal val groupItemCellContent = { context: ElnoviaContext, item: MenuItem.Group -> @Composable { groupItemOpts: ListItemOpts ->
  groupItemCell(context,
                item.name,
                enabled = item.enabled && item.children.isNotEmpty(),
                icon = item.icon,
                indentItemsWithoutIcon = item.indentItemsWithoutIcon,
                rightIcon = item.rightIcon,
                listItemOpts = groupItemOpts,
                renderRightIconOverride = groupChevronIcon)
} }

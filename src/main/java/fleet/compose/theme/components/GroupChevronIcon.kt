package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import fleet.compose.theme.keys.ThemeKeys
import elnovia.ElnoviaContext

/**
 * The chevron's "icon" color slot takes the row's text color.
 */
internal val groupChevronIcon = @Composable { groupItem: ElnoviaContext, colors: ItemCellColors ->
  groupItem.Icon(ThemeKeys.chevronRightIcon,
       palette = mapOf("icon" to colors.text))

}

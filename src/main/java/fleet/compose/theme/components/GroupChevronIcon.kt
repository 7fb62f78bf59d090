package fleet.compose.theme.components

import fleet.compose.theme.keys.ThemeKeys
import elnovia.ElnoviaContext

/**
 * The chevron's "icon" color slot takes the row's text color.
 */
private val groupChevronIcon = { groupItem: ElnoviaContext, colors: ItemCellColors ->
  Icon(ThemeKeys.chevronRightIcon,
       colorMapping = mapOf("icon" to colors.text))

}

/*
 * Draws the right-pointing chevron for group rows, tinting its "icon" palette slot with the cell's
 * text colour.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import fleet.compose.theme.keys.ThemeKeys
import elnovia.ElnoviaContext

internal val groupChevronIcon = @Composable { context: ElnoviaContext, colors: ItemCellColors ->
  context.Icon(ThemeKeys.chevronRightIcon,
       palette = mapOf("icon" to colors.text))

}

/*
 * Builds the composable body of a checkbox menu cell, laying out checkboxRowContent in a
 * vertically centred row.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import elnovia.ElnoviaContext

/**
 * The row scope is passed explicitly because checkboxRowContent is a plain lambda taking a
 * RowScope argument.
 */
internal val checkboxCellContent = { colors: ItemCellColors, item: MenuItem.CheckboxAction -> @Composable { context: ElnoviaContext ->
  Row(
    modifier = context.menuCellModifier(colors).padding(vertical = menuVerticalPadding),
    verticalAlignment = Alignment.CenterVertically
  ) { checkboxRowContent(item)(this) }
} }

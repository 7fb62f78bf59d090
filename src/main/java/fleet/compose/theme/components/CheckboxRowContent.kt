/*
 * Draws a checkbox menu row: a checkmark when the item's state is true, otherwise an icon-sized
 * blank, then a gap and the item name.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import fleet.compose.theme.keys.ThemeKeys

internal val checkboxRowContent = { item: MenuItem.CheckboxAction -> @Composable { rowScope: RowScope ->
  if (item.state()) {
    // The icon and label are drawn with the default context, not one passed in.
    ElnoviaContext.Default.Icon(ThemeKeys.checkmark)
  }
  else {
    // keeps the label aligned with checked items
    Spacer(Modifier.size(getDefaultIconSize()))
  }
  // The gap follows both branches, so checked and unchecked labels start at the same offset.
  Spacer(Modifier.width(4.dp))
  ElnoviaContext.Default.UiText(item.name)
} }

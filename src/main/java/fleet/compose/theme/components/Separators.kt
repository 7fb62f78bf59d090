/*
 * Draws thin separator lines as empty Boxes filled with a theme color, fixing their size along one
 * axis only. The vertical and horizontal forms differ only in whether width or height is set. The
 * popup form reuses the horizontal one with the popup separator color and regular thickness.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import elnovia.ElnoviaContext

@Composable
fun ElnoviaContext.VerticalSeparator(
  modifier: Modifier = Modifier,
  thickness: Dp = Thickness.regular,
  color: Color = theme[ThemeKeys.separatorDefault],
) {
  // Only the width is fixed here; the height comes from the caller's modifier or the incoming
  // constraints.
  Box(modifier = modifier.background(color).width(thickness))
}

@Composable
fun ElnoviaContext.HorizontalSeparator(
  modifier: Modifier = Modifier,
  thickness: Dp = Thickness.regular,
  color: Color = theme[ThemeKeys.separatorDefault],
) {
  Box(modifier = modifier.background(color).height(thickness))
}

@Composable
fun ElnoviaContext.HorizontalPopupSeparator(modifier: Modifier = Modifier) {
  HorizontalSeparator(modifier, color = theme[ThemeKeys.popupSeparator])
}

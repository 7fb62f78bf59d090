/*
 * Builds the ghost button's color set by reading each background, text, border and focus value for
 * the off state from the current theme.
 */
package fleet.compose.theme.components.button

import androidx.compose.runtime.Composable
import fleet.compose.theme.theme
import fleet.compose.theme.keys.ThemeKeys
import elnovia.ReadScope

/**
 * Needs a ReadScope and a composition because every value comes from a theme lookup; only the
 * off-state parameters of DefaultButtonColors are passed here.
 */
@Composable
fun ReadScope.ghostButtonColors() = DefaultButtonColors(
  offDefaultBackground = theme[ThemeKeys.ghostButtonOffBackgroundDefault],
  offDisabledBackground = theme[ThemeKeys.ghostButtonOffBackgroundDisabled],
  offHoverBackground = theme[ThemeKeys.ghostButtonOffBackgroundHovered],
  offPressedBackground = theme[ThemeKeys.ghostButtonOffBackgroundPressed],
  offDefaultContent = theme[ThemeKeys.ghostButtonOffTextDefault],
  offDisabledContent = theme[ThemeKeys.ghostButtonOffTextDisabled],
  offHoverContent = theme[ThemeKeys.ghostButtonOffTextHovered],
  offPressedContent = theme[ThemeKeys.ghostButtonOffTextPressed],
  offDefaultBorder = theme[ThemeKeys.ghostButtonOffBorderDefault],
  offFocusBorder = theme[ThemeKeys.ghostButtonOffFocusBorder],
  offDisabledBorder = theme[ThemeKeys.ghostButtonOffBorderDisabled],
  offHoverBorder = theme[ThemeKeys.ghostButtonOffBorderHovered],
  offPressedBorder = theme[ThemeKeys.ghostButtonOffBorderPressed],
  offFocusOutline = theme[ThemeKeys.ghostButtonOffFocusOutline],
)

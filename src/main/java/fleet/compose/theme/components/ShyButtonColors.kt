/*
 * Holds the three colors a shy button is styled from. The default factory takes the text and
 * active colors from the theme's tertiary-text and default link-text keys, while the caller
 * supplies the background.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import elnovia.ElnoviaContext

data class ShyButtonColors(
  val textColor: Color,
  val bgColor: Color,
  val activeColor: Color,
) {
  companion object {
    @Composable
    fun default(context: ElnoviaContext, bgColor: Color): ShyButtonColors {
      return with(context) {
        ShyButtonColors(
          textColor = theme[ThemeKeys.textTertiary],
          bgColor = bgColor,
          activeColor = theme[ThemeKeys.linkTextDefault]
        )
      }
    }
  }
}

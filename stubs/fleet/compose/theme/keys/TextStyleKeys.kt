// Stand-in for the theme's text style keys.
package fleet.compose.theme.keys

import elnovia.model.ThemeKey
import fleet.compose.theme.text.TextSpec

object TextStyleKeys {
  val default: ThemeKey<TextSpec> = ThemeKey("text.default")
  val defaultMultiline: ThemeKey<TextSpec> = ThemeKey("text.defaultMultiline")
  val code: ThemeKey<TextSpec> = ThemeKey("text.code")
}

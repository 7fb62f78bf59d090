/*
 * Builds Compose TextStyles from the theme's TextSpec values. The second overload only looks the
 * spec up by key and delegates to the first. The first turns the spec's font description into a
 * FontFamily through FontResources and applies the given rasterization settings to the paragraph.
 */
package fleet.compose.theme.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit

import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.FontResources
import fleet.compose.theme.text.TextSpec

import elnovia.model.Theme
import elnovia.model.ThemeKey

/**
 * The Compose style of [textSpec]: its family (looked up in [fontResources]), size, weight and line
 * height. The colour is [color], else the theme's primary text colour, else unspecified.
 */
fun composeStyle(
  color: Color? = null,
  textSpec: TextSpec,
  theme: Theme? = null,
  fontResources: FontResources,
  fontRasterizationSettings: FontRasterizationSettings,
): TextStyle {
  val font = textSpec.fontSpec
  // lineHeight is a multiplier of the font size: a 13 sp font with lineHeight 1.5 gets 19.5 sp,
  // and a null multiplier leaves the line height unspecified. The family is looked up by both
  // family and weight, so each weight may resolve to its own font.
  return TextStyle(
    color = color ?: theme?.get(ThemeKeys.textPrimary) ?: Color.Unspecified,
    fontSize = font.size,
    fontWeight = font.weight,
    fontFamily = FontFamily(fontResources.font(font.family, font.weight)),
    lineHeight = textSpec.lineHeight?.let { font.size * it } ?: TextUnit.Unspecified,
    platformStyle = PlatformTextStyle(null, PlatformParagraphStyle(fontRasterizationSettings)),
  )
}

/** [composeStyle] of the text spec [theme] holds under [textStyleKey]. */
fun composeStyle(
  color: Color?,
  textStyleKey: ThemeKey<TextSpec>,
  theme: Theme,
  fontResources: FontResources,
  fontRasterizationSettings: FontRasterizationSettings,
): TextStyle = composeStyle(color, theme.textSpec(textStyleKey), theme, fontResources, fontRasterizationSettings)

// Stand-in for the theme's text specifications: font family, size, weight and line height.
package fleet.compose.theme.text

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/** A font family name, size in sp and weight. */
data class FontSpec(val family: String, val size: TextUnit, val weight: FontWeight = FontWeight.Normal)

/** Font plus an optional line-height multiplier of the font size. */
data class TextSpec(val fontSpec: FontSpec, val lineHeight: Float? = null)

// Stand-in for the theme's text support: font files, paragraph style, decorations, font features, typography defaults.
package fleet.compose.theme.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import elnovia.model.Theme
import fleet.compose.theme.keys.TextStyleKeys
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.FontWidth
import org.jetbrains.skia.Typeface
import java.nio.file.Path
import java.text.BreakIterator

/**
 * Font files given by the application. A family is looked up as a given file named after it (its
 * name without spaces), else as the copy shipped as resource `fonts/<Family>.ttf`, else among the
 * system's fonts. Files and copies are regular fonts; other weights are synthesized from them.
 */
data class FontResources(val fontPaths: List<Path>) {
  private fun file(family: String): Path? =
    fontPaths.firstOrNull { it.fileName.toString().substringBeforeLast('.') == family.replace(" ", "") }

  private fun resource(family: String): String? =
    "fonts/${family.replace(" ", "")}.ttf".takeIf { FontResources::class.java.classLoader.getResource(it) != null }

  /** The Compose font of [family]. */
  fun font(family: String, weight: FontWeight): Font {
    file(family)?.let { return Font(it.toFile()) }
    resource(family)?.let { return Font(it) }
    return SystemFont(family, weight)
  }

  /** The Skia typeface of [family]. */
  fun typeface(family: String, weight: FontWeight): Typeface {
    val fonts = FontMgr.default
    file(family)?.let { return fonts.makeFromFile(it.toString())!! }
    resource(family)?.let {
      val bytes = FontResources::class.java.classLoader.getResourceAsStream(it)!!.use { s -> s.readBytes() }
      return fonts.makeFromData(Data.makeFromBytes(bytes))!!
    }
    val style = FontStyle(weight.weight, FontWidth.NORMAL, FontSlant.UPRIGHT)
    return fonts.matchFamilyStyle(family, style) ?: fonts.legacyMakeTypeface("", style)!!
  }
}

object FontRasterSettingsFleetDefaults {
  fun defaultForCurrentPlatform(): FontRasterizationSettings = FontRasterizationSettings.PlatformDefault
}

/** Line limit and the text shown where a cut-off paragraph ends. */
data class NoriaParagraphStyle(val maxLines: Int = Int.MAX_VALUE, val ellipsis: String? = null) {
  companion object {
    val oneLine: NoriaParagraphStyle = NoriaParagraphStyle(maxLines = 1)
  }
}

/** An underline of the given style; no colour means the text colour. */
data class NoriaTextDecoration(val style: Style = Style.Solid, val color: Color? = null) {
  enum class Style { Solid, Dashed }
}

/** An OpenType feature tag such as "tnum". */
@JvmInline
value class FontFeatureTag(val tag: String)

/** Per-thread grapheme iterators. */
val characterIterators: ThreadLocal<BreakIterator> = ThreadLocal.withInitial { BreakIterator.getCharacterInstance() }

private const val DefaultFontFamily: String = "Elnovia Sans"
private const val MonospaceFontFamily: String = "Elnovia Mono"

/**
 * Adds the text style entries [theme] lacks, with font sizes rounded to whole pixels at [density]:
 * default and multi-line text in the sans family, code in the monospace family.
 */
fun withTypography(theme: Theme, density: Density): Theme {
  val size = with(density) { 13.sp.roundToPx().toSp() }
  val default = TextSpec(FontSpec(DefaultFontFamily, size))
  val typography = listOf(
    TextStyleKeys.default to default,
    TextStyleKeys.defaultMultiline to default.copy(lineHeight = 1.4f),
    TextStyleKeys.code to TextSpec(FontSpec(MonospaceFontFamily, size)),
  )
  return theme.patch(*typography.filter { it.first !in theme }.toTypedArray())
}

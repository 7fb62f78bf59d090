/*
 * Turns theme text specs into Compose text. UiText resolves a style from an explicit spec or a
 * theme key, picks overflow, wrapping and line limits from trim and paragraph style, and hands the
 * result to BasicText. The builder helpers text, style and link resolve the same specs into span
 * styles through spanStyle, so runs in one annotated string can mix theme styles, colours,
 * underlines and font features. The always-visible annotation joins the two: builders mark a
 * range, and UiText reads it to choose which end to cut.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.FontFeatureTag
import fleet.compose.theme.text.FontResources
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import elnovia.ElnoviaContext
import elnovia.model.Theme
import elnovia.model.ThemeKey

/** The colour of text and icons inside a component that sets it (e.g. a button); unspecified elsewhere. */
internal val LocalContentColor = compositionLocalOf { Color.Unspecified }

/** How a line that does not fit is cut: not at all, or keeping the always-visible range on screen. */
enum class Trim { None, CenterVisibleRegion }

/**
 * Shared by the annotation writer and UiText's lookup, so both sides match.
 */
private const val AlwaysVisibleTag = "always-visible"

/** Marks [start] until [end] as the range that [Trim.CenterVisibleRegion] keeps visible. */
fun AnnotatedString.Builder.addAlwaysVisibleAnnotation(start: Int, end: Int) {
  // UiText reads only the first annotation with this tag, so marking a second range has no effect.
  addStringAnnotation(AlwaysVisibleTag, "", start, end)
}

/**
 * Wraps the string in an AnnotatedString with no annotations. The always-visible lookup then finds
 * nothing, and trimming cuts only the end.
 */
@Composable
fun ElnoviaContext.UiText(
  text: String,
  color: Color = LocalContentColor.current.takeOrElse { theme[ThemeKeys.textPrimary] },
  style: ThemeKey<TextSpec> = TextStyleKeys.default,
  modifier: Modifier = Modifier,
  fontFeatures: Map<FontFeatureTag, Int>? = null,
  paragraphStyle: NoriaParagraphStyle? = null,
  trim: Trim = Trim.None,
  spec: TextSpec? = null,
) {
  UiText(AnnotatedString(text), color, style, modifier, fontFeatures, paragraphStyle, trim, spec)
}

/**
 * Text in [color] and the text style [spec], else the theme's [style]. [paragraphStyle] limits the
 * lines; with a [trim] the text is one line, cut with an ellipsis at the end, or at the start when
 * the always-visible range lies in the second half.
 */
@Composable
fun ElnoviaContext.UiText(
  text: AnnotatedString,
  color: Color = LocalContentColor.current.takeOrElse { theme[ThemeKeys.textPrimary] },
  style: ThemeKey<TextSpec> = TextStyleKeys.default,
  modifier: Modifier = Modifier,
  fontFeatures: Map<FontFeatureTag, Int>? = null,
  paragraphStyle: NoriaParagraphStyle? = null,
  trim: Trim = Trim.None,
  spec: TextSpec? = null,
) {
  // An explicit spec wins over the theme lookup. Font resources and rasterization settings come
  // from composition locals.
  val textStyle = composeStyle(
    color, spec ?: theme.textSpec(style), theme, LocalFontResources.current, LocalFontRasterizationSettings.current
  )
  val visible = text.getStringAnnotations(AlwaysVisibleTag, 0, text.length).firstOrNull()
  BasicText(
    text,
    modifier,
    style = if (fontFeatures.isNullOrEmpty()) textStyle else textStyle.copy(fontFeatureSettings = fontFeatures.settings()),
    overflow = when {
      // Example: in a 40-character text whose visible range ends at 30, 30 > 20, so the start is
      // cut and the end stays on screen. A range ending at 15 falls through to an ellipsis at the
      // end.
      trim == Trim.CenterVisibleRegion && visible != null && visible.end > text.length / 2 -> TextOverflow.StartEllipsis
      // Any trim, or a paragraph style that sets an ellipsis, ends with an ellipsis; otherwise
      // text is clipped. Trimming also forces one unwrapped line. Without trim, the paragraph
      // style's maxLines applies, and it is unlimited when absent.
      trim != Trim.None || paragraphStyle?.ellipsis != null -> TextOverflow.Ellipsis
      else -> TextOverflow.Clip
    },
    softWrap = trim == Trim.None,
    maxLines = if (trim != Trim.None) 1 else paragraphStyle?.maxLines ?: Int.MAX_VALUE,
  )
}

/**
 * Writes each feature as a quoted tag and value, joined by a comma and space. For example, a tag
 * kern with value 1 becomes 'kern' 1.
 */
private fun Map<FontFeatureTag, Int>.settings(): String = entries.joinToString(", ") { "'${it.key.tag}' ${it.value}" }

/** Builds an annotated string whose parts are styled from the current theme and fonts. */
@Composable
fun ElnoviaContext.buildThemedAnnotatedString(block: ThemedAnnotatedStringBuilder.() -> Unit): AnnotatedString =
  ThemedAnnotatedStringBuilder(theme, LocalFontResources.current, LocalFontRasterizationSettings.current)
    .apply(block)
    .toAnnotatedString()

/** Appends [text] in the style of [textStyleKey] (or [userTextSpec]) with the given colours and decoration. */
internal fun AnnotatedString.Builder.text(
  text: String,
  textStyleKey: ThemeKey<TextSpec>,
  userTextSpec: TextSpec?,
  color: Color?,
  backgroundColor: Color?,
  decoration: NoriaTextDecoration?,
  fontFeatures: Map<FontFeatureTag, Int>,
  paragraphStyle: NoriaParagraphStyle?,
  theme: Theme,
  fontResources: FontResources,
  fontRasterizationSettings: FontRasterizationSettings,
) {
  // withStyle pops the style after the block, so it covers only the text appended here.
  withStyle(
    spanStyle(textStyleKey, userTextSpec, color, backgroundColor, decoration, fontFeatures, theme, fontResources, fontRasterizationSettings)
  ) { append(text) }
}

/** Styles [start] until [end] of the text appended so far, like [text]. */
internal fun AnnotatedString.Builder.style(
  start: Int,
  end: Int,
  textStyleKey: ThemeKey<TextSpec>,
  userTextSpec: TextSpec?,
  color: Color?,
  backgroundColor: Color?,
  decoration: NoriaTextDecoration?,
  fontFeatures: Map<FontFeatureTag, Int>,
  paragraphStyle: NoriaParagraphStyle?,
  theme: Theme,
  fontResources: FontResources,
  fontRasterizationSettings: FontRasterizationSettings,
) {
  // Appends nothing. start and end index text already in the builder.
  addStyle(
    spanStyle(textStyleKey, userTextSpec, color, backgroundColor, decoration, fontFeatures, theme, fontResources, fontRasterizationSettings),
    start,
    end,
  )
}

/**
 * Appends [text] as the link [linkAnnotation], underlined, in [color] (the theme's link colour by default);
 * when not [isEnabled], as plain text in [disabledColor].
 */
internal fun AnnotatedString.Builder.link(
  text: String,
  textStyleKey: ThemeKey<TextSpec>,
  userTextSpec: TextSpec?,
  color: Color?,
  disabledColor: Color?,
  isEnabled: Boolean,
  focusRingColor: Color?,
  linkAnnotation: LinkAnnotation,
  theme: Theme,
  fontResources: FontResources,
  fontRasterizationSettings: FontRasterizationSettings,
) {
  // A disabled link gets no link annotation and no underline, since its decoration is null.
  if (isEnabled) {
    withLink(linkAnnotation) {
      // Any non-null decoration makes spanStyle underline, so an empty NoriaTextDecoration is
      // enough.
      this.text(text, textStyleKey, userTextSpec, color ?: theme[ThemeKeys.linkTextDefault], null, NoriaTextDecoration(), emptyMap(), null,
        theme, fontResources, fontRasterizationSettings)
    }
  } else {
    this.text(text, textStyleKey, userTextSpec, disabledColor, null, null, emptyMap(), null, theme, fontResources, fontRasterizationSettings)
  }
}

private fun spanStyle(
  textStyleKey: ThemeKey<TextSpec>,
  userTextSpec: TextSpec?,
  color: Color?,
  backgroundColor: Color?,
  decoration: NoriaTextDecoration?,
  fontFeatures: Map<FontFeatureTag, Int>,
  theme: Theme,
  fontResources: FontResources,
  fontRasterizationSettings: FontRasterizationSettings,
): SpanStyle {
  val style = composeStyle(color, userTextSpec ?: theme.textSpec(textStyleKey), theme, fontResources, fontRasterizationSettings)
    .toSpanStyle()
  // Each override keeps the composed value when its input is absent: a null background, a null
  // decoration or an empty feature map leaves it unchanged.
  return style.copy(
    background = backgroundColor ?: style.background,
    textDecoration = if (decoration != null) TextDecoration.Underline else style.textDecoration,
    fontFeatureSettings = if (fontFeatures.isEmpty()) style.fontFeatureSettings else fontFeatures.settings(),
  )
}

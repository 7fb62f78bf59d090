/*
 * Builds one annotated string, with text, styled ranges and links resolved against a single theme,
 * set of font resources and rasterization settings. Each method forwards its arguments to
 * extension functions on the shared AnnotatedString.Builder and adds these three constructor
 * values, so callers never pass them. Calls add to the builder in the order they are made.
 * toAnnotatedString reads back everything added so far.
 */
package fleet.compose.theme.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.LinkAnnotation
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.FontFeatureTag
import fleet.compose.theme.text.FontResources
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.text.TextSpec
import elnovia.model.Theme
import elnovia.model.ThemeKey

class ThemedAnnotatedStringBuilder(
  val theme: Theme,
  val fontResources: FontResources,
  val fontRasterizationSettings: FontRasterizationSettings,
) {
  /**
   * Public and shared by every method, so text, ranges and links pile up in call order; callers
   * can also write to it directly between calls.
   */
  val builder: AnnotatedString.Builder = AnnotatedString.Builder()

  fun text(
    text: String,
    textStyleKey: ThemeKey<TextSpec> = TextStyleKeys.default,
    userTextSpec: TextSpec? = null,
    color: Color? = null,
    backgroundColor: Color? = null,
    decoration: NoriaTextDecoration? = null,
    fontFeatures: Map<FontFeatureTag, Int> = emptyMap(),
    elnoviaParagraphStyle: NoriaParagraphStyle? = null,
  ) {
    // The constructor's theme, font resources and rasterization settings go last, so every span
    // from one builder resolves against the same theme.
    builder.text(text, textStyleKey, userTextSpec, color, backgroundColor, decoration, fontFeatures, elnoviaParagraphStyle, theme, fontResources, fontRasterizationSettings)
  }

  fun style(
    start: Int,
    end: Int,
    textStyleKey: ThemeKey<TextSpec> = TextStyleKeys.default,
    userTextSpec: TextSpec? = null,
    color: Color? = null,
    backgroundColor: Color? = null,
    decoration: NoriaTextDecoration? = null,
    fontFeatures: Map<FontFeatureTag, Int> = emptyMap(),
    elnoviaParagraphStyle: NoriaParagraphStyle? = null,
  ) {
    // Takes a start and end range in place of a string and passes both on, with the same styling
    // arguments as text.
    builder.style(start, end, textStyleKey, userTextSpec, color, backgroundColor, decoration, fontFeatures, elnoviaParagraphStyle, theme, fontResources, fontRasterizationSettings)
  }

  fun link(
    text: String,
    textStyleKey: ThemeKey<TextSpec> = TextStyleKeys.default,
    userTextSpec: TextSpec? = null,
    color: Color? = null,
    disabledColor: Color? = null,
    isEnabled: Boolean = true,
    focusRingColor: Color? = null,
    linkAnnotation: LinkAnnotation,
  ) {
    builder.link(text, textStyleKey, userTextSpec, color, disabledColor, isEnabled, focusRingColor, linkAnnotation, theme, fontResources, fontRasterizationSettings)
  }

  fun aiLink(
    text: String,
    textStyleKey: ThemeKey<TextSpec> = TextStyleKeys.default,
    userTextSpec: TextSpec? = null,
    isEnabled: Boolean = true,
    linkAnnotation: LinkAnnotation,
  ) {
    // Unlike link, the theme's AI link keys supply the normal, disabled and focus ring colors at
    // call time, so callers cannot set them; they still pick the style, enablement and annotation.
    builder.link(
      text,
      textStyleKey,
      userTextSpec,
      theme[ThemeKeys.linkAiTextDefault],
      theme[ThemeKeys.linkAiTextDisabled],
      isEnabled,
      theme[ThemeKeys.linkAiFocusOutline],
      linkAnnotation,
      theme,
      fontResources,
      fontRasterizationSettings,
    )
  }

  /**
   * May be called at any point; later calls keep adding to the same builder.
   */
  fun toAnnotatedString(): AnnotatedString = builder.toAnnotatedString()
}

// Stand-in for the framework's editor text attributes and their theme keys.
package elnovia.model.components.editor

import androidx.compose.ui.graphics.Color
import elnovia.model.ThemeKey
import fleet.compose.theme.text.NoriaTextDecoration

/** How a run of editor text is drawn: colours and an optional decoration. */
data class TextAttributes(
  val foreground: Color? = null,
  val background: Color? = null,
  val decoration: NoriaTextDecoration? = null,
)

/** Markup that the theme resolves to [TextAttributes] through [key]. */
data class TextAttributesKey(val name: String, val hover: HoverableKind = HoverableKind.NotHoverable) : MarkupData {
  val key: ThemeKey<TextAttributes> = ThemeKey(name)

  override fun attributesKey(): TextAttributesKey = this
}

// Stand-in for the theme's colour schemes: a light and a dark palette for the example and the tests,
// each key's colour picked from its name.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import elnovia.model.Theme
import elnovia.model.ThemeKey
import elnovia.model.components.editor.TextAttributes
import elnovia.model.editorScheme
import fleet.compose.theme.text.NoriaTextDecoration
import kotlinx.collections.immutable.toPersistentMap

private class Palette(
  val bg: Color, val surface: Color, val hoverBg: Color, val selectedBg: Color,
  val text: Color, val textSecondary: Color, val textDisabled: Color, val border: Color,
  val accent: Color, val error: Color, val warning: Color, val positive: Color, val ai: Color,
)

private val light = Palette(
  bg = Color(0xFFFFFFFF), surface = Color(0xFFF7F8FA), hoverBg = Color(0xFFEBECF0), selectedBg = Color(0xFFD5E1FF),
  text = Color(0xFF1A1A1A), textSecondary = Color(0xFF6C707E), textDisabled = Color(0xFFA8ADBD), border = Color(0xFFC9CCD6),
  accent = Color(0xFF3574F0), error = Color(0xFFDB3B4B), warning = Color(0xFFC27D04), positive = Color(0xFF208A3C),
  ai = Color(0xFF7C4DDB),
)

private val dark = Palette(
  bg = Color(0xFF1E1F22), surface = Color(0xFF2B2D30), hoverBg = Color(0xFF393B40), selectedBg = Color(0xFF2E436E),
  text = Color(0xFFDFE1E5), textSecondary = Color(0xFF9DA0A8), textDisabled = Color(0xFF6F737A), border = Color(0xFF43454A),
  accent = Color(0xFF548AF7), error = Color(0xFFF75464), warning = Color(0xFFF2C55C), positive = Color(0xFF5FB865),
  ai = Color(0xFFA68CF5),
)

private val aiToken = Regex("(^|\\.)ai(\\.|$)|Ai([A-Z]|$)")

/** The colour of the key [name] in [p]: the first rule its name matches wins. */
private fun colorOf(name: String, p: Palette): Color {
  val n = name.lowercase()
  val background = "background" in n
  val line = "border" in n || "separator" in n || "outline" in n || "ring" in n
  val hue = when {
    "error" in n || "dangerous" in n -> p.error
    "warning" in n -> p.warning
    "positive" in n -> p.positive
    aiToken.containsMatchIn(name) -> p.ai
    else -> null
  }
  return when {
    hue != null -> if (background) lerp(p.bg, hue, 0.15f) else hue
    "disabled" in n -> if (background) p.surface else if (line) p.border else p.textDisabled
    line && "listitem" in n && "default" in n -> Color.Transparent
    "selection" in n || "searchmatchbackground" in n -> lerp(p.bg, p.accent, 0.3f)
    "focusoutline" in n || "focusring" in n -> lerp(p.bg, p.accent, 0.4f)
    n.startsWith("progress") && background -> p.border
    n.startsWith("progress") && n.endsWith("accent") -> lerp(p.accent, p.bg, 0.6f)
    listOf("focusborder", "caret", "progress", "spinner", "link", "highlight").any { it in n } -> p.accent
    background && ("selected" in n || "focused" in n) -> p.selectedBg
    background && ("hovered" in n || "pressed" in n) -> p.hoverBg
    background && listOf("popup", "dropdown", "combobox", "inputfield").any { it in n } -> p.surface
    background -> p.bg
    line -> p.border
    listOf("hint", "secondary", "tertiary", "whitespace", "tabs").any { it in n } -> p.textSecondary
    else -> p.text
  }
}

/**
 * A theme of [kind] with every colour key of [ThemeKeys.allKeys], the icon keys (valued by their
 * names), the editor scheme and [ThemeKeys.themeKind]; text styles come from `withTypography`.
 */
fun paletteTheme(kind: ThemeKind): Theme {
  val p = if (kind == ThemeKind.Light) light else dark
  val icons = listOf(ThemeKeys.checkmark, ThemeKeys.chevronRightIcon, ThemeKeys.sync, ThemeKeys.sync2)
  val selection = TextAttributes(background = lerp(p.bg, p.accent, 0.3f))
  val entries: List<Pair<ThemeKey<*>, Any>> = ThemeKeys.allKeys.map { it to colorOf(it.name, p) } +
    icons.map { it to it.name } + listOf(
      ThemeKeys.themeKind to kind,
      editorScheme.text.key to TextAttributes(foreground = p.text),
      editorScheme.selection.key to selection,
      editorScheme.selectionFocused.key to selection,
      editorScheme.linkHovered.key to TextAttributes(foreground = p.accent, decoration = NoriaTextDecoration()),
      editorScheme.composableText.key to TextAttributes(decoration = NoriaTextDecoration()),
      editorScheme.hoveredError.key to TextAttributes(decoration = NoriaTextDecoration(color = p.error)),
    )
  return Theme(entries.toMap().toPersistentMap())
}

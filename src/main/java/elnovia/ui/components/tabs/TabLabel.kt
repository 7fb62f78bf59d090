/*
 * Gives tab labels their colours per state and draws them. tabStateColors maps a TabState to a
 * text and a background colour from the theme. tabLabel paints that background, pads it and calls
 * a label lambda with the colours, a text spec and the state; callers can override the colours,
 * the text spec and the label.
 */
package elnovia.ui.components.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme

import elnovia.ElnoviaContext
import elnovia.ui.withModifier

/**
 * The caller chooses the state; tabLabel does not track hover or selection itself.
 */
enum class TabState { Default, Hovered, Selected }

/** Colours of a tab label in one [TabState]. */
data class TabStateColors(val text: Color, val background: Color)

/**
 * Default has no fill and secondary text. Hovered and Selected both use primary text and differ
 * only in their list-item background.
 */
@Composable
fun ElnoviaContext.tabStateColors(state: TabState): TabStateColors = when (state) {
  TabState.Default -> TabStateColors(theme[ThemeKeys.TextSecondary], Color.Transparent)
  TabState.Hovered -> TabStateColors(theme[ThemeKeys.textPrimary], theme[ThemeKeys.listItemBackgroundHovered])
  TabState.Selected -> TabStateColors(theme[ThemeKeys.textPrimary], theme[ThemeKeys.listItemBackgroundSelected])
}

/**
 * A tab label: [label] (by default the tab's [name] as text) drawn in the colours of [state].
 */
@Composable
fun ElnoviaContext.tabLabel(
  name: String,
  state: TabState,
  modifier: Modifier = Modifier,
  colors: TabStateColors = tabStateColors(state),
  textSpec: TextSpec = theme.textSpec(TextStyleKeys.default),
  label: @Composable ElnoviaContext.(TabStateColors, TextSpec, TabState) -> Unit = { c, t, s -> TabLabelContent(name)(this, c, t, s) },
) {
  // The background is applied before the padding, so the fill also covers the 8dp horizontal and
  // 4dp vertical padding.
  withModifier(modifier.background(colors.background).padding(horizontal = 8.dp, vertical = 4.dp)) {
    label(colors, textSpec, state)
  }
}

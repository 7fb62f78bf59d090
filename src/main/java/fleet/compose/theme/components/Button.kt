/*
 * Defines button styles and the composables that draw buttons. A ButtonStyle pairs fixed
 * decorations with theme colours, and the style functions derive the large, ghost and popup
 * variants by copying. Both Button overloads go through ButtonRow. ButtonRow reads hover, press
 * and focus from one interaction source and picks a four-colour Colors set. It registers the
 * Activation shortcut on a focus node of its own. It then lays out a row with the focus ring,
 * fill, border, minimum size and click handling.
 */
package fleet.compose.theme.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.overrideContextActions
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.FontFeatureTag
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import elnovia.ElnoviaContext
import elnovia.model.CommonTrigger
import elnovia.model.ThemeKey
import elnovia.model.buildAction
import elnovia.ui.components.defaultDropdownColors
import elnovia.ui.core.Initiator
import elnovia.ui.core.FocusNode
import elnovia.ui.core.emitFocus
import elnovia.ui.core.withFocusNode
import elnovia.ui.events.HandlerScope

/** Shape and sizes of a button; the label uses [textStyle] with [fontFeatures]. */
data class ButtonDecorations(
  val shape: Shape,
  val focusFrameWidth: Dp,
  val height: Dp,
  val minWidth: Dp,
  val minHorizontalGap: Dp,
  val borderWidth: Dp,
  val iconSize: DpSize,
  val fontFeatures: Map<FontFeatureTag, Int>?,
  val textStyle: ThemeKey<TextSpec>,
)

/**
 * Button colours per state: background, text and icon (`iconColor`), hint (`indicatorColor`) and
 * border (`foreground`); the disabled set, the focus border and outline, and the separator of a
 * split button.
 */
data class ButtonColors(
  val backgroundDefault: Color,
  val backgroundHovered: Color,
  val backgroundPressed: Color,
  val iconColorDefault: Color,
  val iconColorHovered: Color,
  val iconColorPressed: Color,
  val indicatorColorDefault: Color,
  val indicatorColorHovered: Color,
  val indicatorColorPressed: Color,
  val foregroundDefault: Color,
  val foregroundHovered: Color,
  val foregroundPressed: Color,
  val disabledBackground: Color,
  val disabledContent: Color,
  val disabledSeparator: Color,
  val disabledForeground: Color,
  val disabledIndicator: Color,
  val focusFrame: Color,
  val focusFrameOutline: Color,
  val separatorDefault: Color,
  val separatorDisabled: Color,
)

data class ButtonStyle(val decorations: ButtonDecorations, val colors: ButtonColors)

/** The colours of a button in its current state; [foreground] is the text and icon colour. */
data class Colors(val background: Color, val foreground: Color, val hint: Color, val border: Color)

/**
 * Which side of the text the icon goes on in the text Button.
 */
enum class IconSide { Left, Right }

/**
 * The last two arguments are positional: no font features, and the default text style.
 */
val buttonDecorations: ButtonDecorations = ButtonDecorations(
  shape = RoundedCornerShape(4.dp),
  focusFrameWidth = 1.dp,
  height = 24.dp,
  minWidth = 60.dp,
  minHorizontalGap = 12.dp,
  borderWidth = 4.dp,
  iconSize = DpSize(16.dp, 16.dp),
  null,
  TextStyleKeys.default,
)

/** The secondary button shares the dropdown's colours, which are taken from the secondary-button keys. */
@Composable
fun ElnoviaContext.secondaryButtonColors(): ButtonColors = defaultDropdownColors()

/**
 * The default style: the shared decorations with the secondary-button colours.
 */
@Composable
fun ElnoviaContext.buttonStyle(): ButtonStyle = ButtonStyle(buttonDecorations, secondaryButtonColors())

/** 4dp taller than [buttonStyle], as the large dropdown. */
@Composable
fun ElnoviaContext.largeButtonStyle(): ButtonStyle {
  val style = buttonStyle()
  // Only three decoration fields are copied; the shape, gaps and icon size stay those of the
  // default style.
  return style.copy(decorations = style.decorations.copy(height = 28.dp, minWidth = 68.dp, borderWidth = 6.dp))
}

/** A button with the ghost button's "off" colours: no fill until hovered. */
@Composable
fun ElnoviaContext.ghostButtonStyle(): ButtonStyle = ButtonStyle(
  buttonDecorations,
  ButtonColors(
    backgroundDefault = theme[ThemeKeys.ghostButtonOffBackgroundDefault],
    backgroundHovered = theme[ThemeKeys.ghostButtonOffBackgroundHovered],
    backgroundPressed = theme[ThemeKeys.ghostButtonOffBackgroundPressed],
    iconColorDefault = theme[ThemeKeys.ghostButtonOffTextDefault],
    iconColorHovered = theme[ThemeKeys.ghostButtonOffTextHovered],
    iconColorPressed = theme[ThemeKeys.ghostButtonOffTextPressed],
    indicatorColorDefault = theme[ThemeKeys.ghostButtonOffTextDefault],
    indicatorColorHovered = theme[ThemeKeys.ghostButtonOffTextHovered],
    indicatorColorPressed = theme[ThemeKeys.ghostButtonOffTextPressed],
    foregroundDefault = theme[ThemeKeys.ghostButtonOffBorderDefault],
    foregroundHovered = theme[ThemeKeys.ghostButtonOffBorderHovered],
    foregroundPressed = theme[ThemeKeys.ghostButtonOffBorderPressed],
    disabledBackground = theme[ThemeKeys.ghostButtonOffBackgroundDisabled],
    disabledContent = theme[ThemeKeys.ghostButtonOffTextDisabled],
    disabledSeparator = theme[ThemeKeys.ghostButtonOffTextDisabled],
    disabledForeground = theme[ThemeKeys.ghostButtonOffBorderDisabled],
    disabledIndicator = theme[ThemeKeys.ghostButtonOffTextDisabled],
    focusFrame = theme[ThemeKeys.ghostButtonOffFocusBorder],
    focusFrameOutline = theme[ThemeKeys.ghostButtonOffFocusOutline],
    separatorDefault = theme[ThemeKeys.ghostButtonOffBorderDefault],
    separatorDisabled = theme[ThemeKeys.ghostButtonOffBorderDisabled],
  ),
)

/** A small ghost button for the corner of a popup or banner, e.g. its close button. */
@Composable
fun ElnoviaContext.popupButtonStyle(): ButtonStyle {
  val style = ghostButtonStyle()
  // Shrinks the ghost style to a 20dp minimum height and width with a 2dp side gap.
  return style.copy(decorations = style.decorations.copy(height = 20.dp, minWidth = 20.dp, minHorizontalGap = 2.dp))
}

/**
 * A button: [content] gets the colours of the current state (hovered, pressed, disabled). A click,
 * or the Activation action (Enter or Space while focused), calls [onClick]; focus shows the focus
 * frame and outline.
 */
@Composable
fun ElnoviaContext.Button(
  onClick: HandlerScope.() -> Unit,
  modifier: Modifier = Modifier,
  style: ButtonStyle = buttonStyle(),
  enabled: Boolean = true,
  content: @Composable ElnoviaContext.(Colors) -> Unit,
) {
  // this@Button passes the context receiver on, because inside the row lambda the receiver is
  // RowScope.
  ButtonRow(onClick, modifier, style, enabled) { colors -> content(this@Button, colors) }
}

/**
 * A button showing [text] and/or [icon] (on [iconSide]); while [isLoading] a spinner and
 * [loadingText] replace them. [hintText] fades in after the text. With neither text nor icon it
 * shows the word "Button".
 */
@Composable
fun ElnoviaContext.Button(
  text: String? = null,
  onClick: HandlerScope.() -> Unit,
  modifier: Modifier = Modifier,
  style: ButtonStyle = buttonStyle(),
  enabled: Boolean = true,
  icon: ThemeKey<String>? = null,
  iconSide: IconSide = IconSide.Left,
  iconSize: DpSize? = null,
  iconPalette: Map<String, Color>? = null,
  isLoading: Boolean = false,
  loadingText: String = text.orEmpty(),
  hintText: String? = null,
) {
  // Without text, the label is "Button" only when there is no icon either. loadingText defaults to
  // the text, or to empty when the text is null. The icon palette defaults to mapping "icon" to
  // the state's foreground colour.
  ButtonRow(onClick, modifier, style, enabled) { colors ->
    SimpleButtonContentRow(
      iconSide, isLoading, iconSize ?: style.decorations.iconSize, colors.foreground, icon,
      iconPalette ?: mapOf("icon" to colors.foreground), text ?: if (icon == null) "Button" else null, loadingText,
      style.decorations.textStyle, style.decorations.fontFeatures ?: emptyMap(), hintText, colors.hint,
    )(this)
  }
}

/**
 * Shared by both Button overloads: it derives the state colours, the focus node and the activation
 * action, and places the content in a centred row.
 */
@Composable
private fun ElnoviaContext.ButtonRow(
  onClick: HandlerScope.() -> Unit,
  modifier: Modifier,
  style: ButtonStyle,
  enabled: Boolean,
  content: @Composable RowScope.(Colors) -> Unit,
) {
  // One source is shared by clickable and hoverable, so the collected hovered, pressed and focused
  // flags reflect both.
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val focused by interactionSource.collectIsFocusedAsState()
  val c = style.colors
  val d = style.decorations
  // Precedence is disabled, then pressed, then hovered. Focus does not change these colours; it
  // changes the border and ring below.
  val colors = when {
    // Disabled maps to the disabled background, content and border colours, with disabledSeparator
    // as the hint.
    !enabled -> Colors(c.disabledBackground, c.disabledContent, c.disabledSeparator, c.disabledForeground)
    pressed -> Colors(c.backgroundPressed, c.iconColorPressed, c.indicatorColorPressed, c.foregroundPressed)
    hovered -> Colors(c.backgroundHovered, c.iconColorHovered, c.indicatorColorHovered, c.foregroundHovered)
    else -> Colors(c.backgroundDefault, c.iconColorDefault, c.indicatorColorDefault, c.foregroundDefault)
  }
  // A focus node of its own keeps the Activation action to this button.
  val focusNode = emitFocus { FocusNode.Transparent(it, "button") }
  // Handlers that are built once keep calling the latest onClick through this state.
  val currentOnClick by rememberUpdatedState(onClick)
  // A disabled button registers no Activation action, so it binds no shortcut.
  val activation = if (enabled) listOf(
    buildAction(ButtonActionIds.Activation.id, "Activate Button") {
      shortcut(CommonTrigger.Activate)
      callback {
        // Keyboard activation reports KeyboardEvent as the initiator and a click reports
        // MouseEvent, so onClick can tell them apart.
        HandlerScope(focusNode, Initiator.KeyboardEvent).currentOnClick()
        stop()
      }
    }
  ) else emptyList()
  withFocusNode(focusNode) {
    // The order matters. The ring and the fill come before the padding, so they cover the padded
    // area. The border takes the focus colour only when the button is focused and enabled.
    // clickable gets no indication, because the state shows through these colours.
    Row(
      modifier
        .focusRing(focused && enabled, d.shape, c.focusFrameOutline)
        .background(colors.background, d.shape)
        .border(d.focusFrameWidth, if (focused && enabled) c.focusFrame else colors.border, d.shape)
        .heightIn(min = d.height)
        .widthIn(min = d.minWidth)
        .overrideContextActions(activation)
        .clickable(interactionSource, indication = null, enabled = enabled) {
          // A mouse click runs onClick under the same focus node as the keyboard path.
          HandlerScope(focusNode, Initiator.MouseEvent).currentOnClick()
        }
        .hoverable(interactionSource, enabled)
        .padding(horizontal = d.minHorizontalGap),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Content that takes LocalContentColor, such as text and icons, gets the state's foreground.
      CompositionLocalProvider(LocalContentColor provides colors.foreground) { content(colors) }
    }
  }
}

/** A button in [ghostButtonStyle] showing [icon] and/or [text]. */
@Composable
fun ElnoviaContext.GhostButton(
  icon: ThemeKey<String>? = null,
  text: String? = null,
  style: ButtonStyle = ghostButtonStyle(),
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onClick: HandlerScope.() -> Unit,
) {
  // Passes on only the text, icon, style, enabled flag and handler; loading, hint and icon side
  // keep Button's defaults.
  Button(text = text, onClick = onClick, modifier = modifier, style = style, enabled = enabled, icon = icon)
}

/** A chevron that points down, and turns to point up while [expanded]. */
@Composable
fun ElnoviaContext.AnimatedChevron(expanded: Boolean, palette: Map<String, Color>) {
  // Animates between 90 and 270 degrees, so on the way the chevron turns through 180, where it
  // points left.
  val rotation = animateFloatAsState(if (expanded) 270f else 90f)
  Icon(ThemeKeys.chevronRightIcon, palette = palette, rotation = rotation)
}

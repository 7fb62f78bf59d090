/*
 * Builds a button whose style comes entirely from a ShyButtonColors triple, and wraps it in a
 * themed shadow shaped like the button's decorations. ShyButton computes the style first because
 * the shadow needs its shape, then renders Button inside that modifier. shyButtonStyle spreads the
 * three colors across every ButtonColors slot.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import fleet.compose.theme.themedShadow
import elnovia.ElnoviaContext
import elnovia.ui.events.HandlerScope
import elnovia.ui.withModifier
import org.jetbrains.annotations.Nls

/**
 * A button whose colors all come from [btnColors], drawn with a themed shadow.
 */
@Composable
fun ElnoviaContext.ShyButton(
  @Nls(capitalization = Nls.Capitalization.Title) text: String,
  btnColors: ShyButtonColors,
  onClick: HandlerScope.() -> Unit,
) {
  val btnStyle = shyButtonStyle(btnColors)
  withModifier(themedShadow(btnStyle.decorations.shape)) {
    Button(
      text = text, style = btnStyle,
      onClick = onClick,
    )
  }
}

internal fun shyButtonStyle(colors: ShyButtonColors): ButtonStyle {
  // Background, foreground, disabled and focus-frame slots all take bgColor, so the surface never
  // changes with state. Icons and indicators turn to activeColor on hover, and indicators also
  // when pressed. textColor is the resting and disabled content color.
  return ButtonStyle(
    decorations = buttonDecorations,
    colors = ButtonColors(
      backgroundDefault = colors.bgColor,
      backgroundHovered = colors.bgColor,
      backgroundPressed = colors.bgColor,
      iconColorDefault = colors.textColor,
      iconColorHovered = colors.activeColor,
      iconColorPressed = colors.textColor,
      indicatorColorDefault = colors.textColor,
      indicatorColorHovered = colors.activeColor,
      indicatorColorPressed = colors.activeColor,
      foregroundDefault = colors.bgColor,
      foregroundHovered = colors.bgColor,
      foregroundPressed = colors.bgColor,
      disabledBackground = colors.bgColor,
      disabledContent = colors.textColor,
      disabledSeparator = colors.textColor,
      disabledForeground = colors.bgColor,
      disabledIndicator = colors.textColor,
      focusFrame = colors.bgColor,
      focusFrameOutline = colors.bgColor,
      separatorDefault = colors.textColor,
      separatorDisabled = colors.textColor
    ),
  )
}

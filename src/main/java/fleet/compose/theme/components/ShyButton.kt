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
  // The shadow uses the same shape as the button decorations, so its outline matches the drawn
  // button.
  withModifier(themedShadow(btnStyle.decorations.shape)) {
    Button(
      text = text, style = btnStyle,
      onClick = onClick,
    )
  }
}

internal fun shyButtonStyle(colors: ShyButtonColors): ButtonStyle {
  // Three colors fill every button state: background slots mostly get bgColor, text and border
  // slots textColor, and active foregrounds activeColor.
  val btnStyle = ButtonStyle(
    decorations = buttonDecorations,
    colors = ButtonColors(
      defaultBg = colors.bgColor,
      activeBg = colors.bgColor,
      readonlyBg = colors.bgColor,
      defaultFg = colors.textColor,
      activeFg = colors.activeColor,
      defaultBorder = colors.textColor,
      activeBorder = colors.textColor,
      activeContentFg = colors.activeColor,
      readOnlyFg = colors.activeColor,
      progressBg = colors.bgColor,
      submitBg = colors.bgColor,
      submitActiveBg = colors.bgColor,
      submitReadonlyBg = colors.bgColor,
      submitFg = colors.textColor,
      submitActiveFg = colors.textColor,
      iconColorOverriding = colors.bgColor,
      iconActiveColor = colors.textColor,
      iconHoverColor = colors.bgColor,
      iconReadonlyColor = colors.bgColor,
      activeContentBackground = colors.textColor,
      defaultContentBackground = colors.textColor
    ),
  )
  return btnStyle
}

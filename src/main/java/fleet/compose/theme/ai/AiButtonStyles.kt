package fleet.compose.theme.ai

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.ButtonColors
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.buttonDecorations
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.components.largeButtonStyle
import fleet.compose.theme.components.secondaryButtonColors
import fleet.compose.theme.theme

import elnovia.ElnoviaContext

@Composable
fun ElnoviaContext.aiButtonStyle(): ButtonStyle {
  val defaultStyle = buttonStyle()
  return defaultStyle.copy(colors = aiButtonColors())
}

@Suppress("FunctionName")
@Composable
fun ElnoviaContext.AiSplitButtonStyle(): ButtonStyle {
  val decorations = buttonDecorations
  // Starts from bare decorations rather than buttonStyle(), and differs from aiButtonColors only
  // in focusOutline.
  return ButtonStyle(decorations, aiButtonColors().copy(
    focusOutline = theme[AiThemeKeys.aiButtonSplitFocusBorder])
  )
}

@Composable
fun ElnoviaContext.aiLargeButtonStyle(): ButtonStyle {
  val defaultStyle = largeButtonStyle()
  return defaultStyle.copy(colors = aiButtonColors())
}

@Composable
fun ElnoviaContext.aiLargeSecondaryButtonStyle(): ButtonStyle {
  val defaultStyle = aiLargeButtonStyle()
  // Keeps the large AI decorations but swaps the AI colors for the generic secondary ones.
  return defaultStyle.copy(colors = secondaryButtonColors())
}

@Composable
fun ElnoviaContext.aiLargeSquareButtonStyle(): ButtonStyle {
  val largeButtonStyle = largeButtonStyle()
  // minWidth equals height, so the button is never narrower than tall; 1dp horizontal padding
  // leaves nearly the full width to the content.
  return largeButtonStyle.copy(decorations = largeButtonStyle.decorations.copy(
    minWidth = largeButtonStyle.decorations.height,
    horizontalPadding = 1.dp
  ), colors = aiButtonColors())
}

/**
 * One hint key serves default, hover, pressed and dark hints, and the disabled hint reuses the
 * disabled text color.
 */
@Composable
private fun ElnoviaContext.aiButtonColors(): ButtonColors = ButtonColors(
  default = theme[AiThemeKeys.aiButtonBackgroundDefault],
  hover = theme[AiThemeKeys.aiButtonBackgroundHovered],
  pressed = theme[AiThemeKeys.aiButtonBackgroundPressed],
  textDefault = theme[AiThemeKeys.aiButtonTextDefault],
  textHover = theme[AiThemeKeys.aiButtonTextHovered],
  textPressed = theme[AiThemeKeys.aiButtonTextPressed],
  hintDefault = theme[AiThemeKeys.aiButtonTextHint],
  hintHover = theme[AiThemeKeys.aiButtonTextHint],
  hintPressed = theme[AiThemeKeys.aiButtonTextHint],
  borderDefault = theme[AiThemeKeys.aiButtonBorderDefault],
  borderHover = theme[AiThemeKeys.aiButtonBorderHovered],
  borderPressed = theme[AiThemeKeys.aiButtonBorderPressed],
  defaultDisabled = theme[AiThemeKeys.aiButtonBackgroundDisabled],
  textDisabled = theme[AiThemeKeys.aiButtonTextDisabled],
  hintDisabled = theme[AiThemeKeys.aiButtonTextDisabled],
  borderDisabled = theme[AiThemeKeys.aiButtonBorderDisabled],
  hintDefaultDark = theme[AiThemeKeys.aiButtonTextHint],
  focusRing = theme[AiThemeKeys.aiButtonFocusBorder],
  focusOutline = theme[AiThemeKeys.aiButtonFocusRing],
  separatorDefault = theme[AiThemeKeys.aiButtonSeparatorDefault],
  separatorDisabled = theme[AiThemeKeys.aiButtonSeparatorDisabled]
)

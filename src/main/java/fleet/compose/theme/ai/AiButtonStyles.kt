/*
 * Defines button styles for AI actions. Each style starts from a stock style or from the shared
 * decorations and swaps in colors that the private aiButtonColors reads from AI theme keys. The
 * variants differ in size, in a split-button focus outline, in a large style with secondary
 * colors, and in a large square shape.
 */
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
  // Keeps the default decorations and replaces only the colors.
  return defaultStyle.copy(colors = aiButtonColors())
}

@Suppress("FunctionName")
@Composable
fun ElnoviaContext.AiSplitButtonStyle(): ButtonStyle {
  // Builds from the shared decorations rather than copying a style. It reuses the AI colors except
  // focusFrameOutline, which takes the split focus border key.
  val decorations = buttonDecorations
  return ButtonStyle(decorations, aiButtonColors().copy(
    focusFrameOutline = theme[AiThemeKeys.AiButtonSplitFocusBorder])
  )
}

@Composable
fun ElnoviaContext.aiLargeButtonStyle(): ButtonStyle {
  val defaultStyle = largeButtonStyle()
  return defaultStyle.copy(colors = aiButtonColors())
}

@Composable
fun ElnoviaContext.aiLargeSecondaryButtonStyle(): ButtonStyle {
  // The secondary colors replace the AI colors chosen in aiLargeButtonStyle. Only the large
  // decorations carry over from it.
  val defaultStyle = aiLargeButtonStyle()
  return defaultStyle.copy(colors = secondaryButtonColors())
}

@Composable
fun ElnoviaContext.aiLargeSquareButtonStyle(): ButtonStyle {
  val largeButtonStyle = largeButtonStyle()
  // The minimum width is set to the height, so the button is at least as wide as it is tall. For
  // example, a height of H gives a minimum width of H, and the horizontal gap shrinks to 1dp.
  return largeButtonStyle.copy(decorations = largeButtonStyle.decorations.copy(
    minWidth = largeButtonStyle.decorations.height,
    minHorizontalGap = 1.dp
  ), colors = aiButtonColors())
}

/**
 * The AI text keys serve as icon colors. A single hint key covers every indicator state, disabled
 * indicator included. The disabled text key colors both the disabled content and the disabled
 * separator.
 */
@Composable
private fun ElnoviaContext.aiButtonColors(): ButtonColors = ButtonColors(
  backgroundDefault = theme[AiThemeKeys.AiButtonBackgroundDefault],
  backgroundHovered = theme[AiThemeKeys.AiButtonBackgroundHovered],
  backgroundPressed = theme[AiThemeKeys.AiButtonBackgroundPressed],
  iconColorDefault = theme[AiThemeKeys.AiButtonTextDefault],
  iconColorHovered = theme[AiThemeKeys.AiButtonTextHovered],
  iconColorPressed = theme[AiThemeKeys.AiButtonTextPressed],
  indicatorColorDefault = theme[AiThemeKeys.AiButtonTextHint],
  indicatorColorHovered = theme[AiThemeKeys.AiButtonTextHint],
  indicatorColorPressed = theme[AiThemeKeys.AiButtonTextHint],
  foregroundDefault = theme[AiThemeKeys.AiButtonBorderDefault],
  foregroundHovered = theme[AiThemeKeys.AiButtonBorderHovered],
  foregroundPressed = theme[AiThemeKeys.AiButtonBorderPressed],
  disabledBackground = theme[AiThemeKeys.AiButtonBackgroundDisabled],
  disabledContent = theme[AiThemeKeys.AiButtonTextDisabled],
  disabledSeparator = theme[AiThemeKeys.AiButtonTextDisabled],
  disabledForeground = theme[AiThemeKeys.AiButtonBorderDisabled],
  disabledIndicator = theme[AiThemeKeys.AiButtonTextHint],
  focusFrame = theme[AiThemeKeys.AiButtonFocusBorder],
  focusFrameOutline = theme[AiThemeKeys.AiButtonFocusRing],
  separatorDefault = theme[AiThemeKeys.AiButtonSeparatorDefault],
  separatorDisabled = theme[AiThemeKeys.AiButtonSeparatorDisabled]
)

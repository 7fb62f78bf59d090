/*
 * Derives AI text input colors from the defaults. Only the focused border and the focus ring
 * switch to AI theme keys; every other state keeps its default color.
 */
package fleet.compose.theme.ai

import androidx.compose.runtime.Composable

import fleet.compose.theme.theme

import elnovia.ElnoviaContext
import elnovia.ui.components.TextInputColors
import elnovia.ui.components.defaultTextInputColors

@Composable
fun ElnoviaContext.aiTextInputColors(): TextInputColors {
  val defaultColors = defaultTextInputColors()
  return defaultColors.copy(
    focused = defaultColors.focused.copy(border = theme[AiThemeKeys.AiInputFieldFocusBorderDefault]),
    focusRing = theme[AiThemeKeys.AiInputFieldFocusOutlineDefault]
  )
}

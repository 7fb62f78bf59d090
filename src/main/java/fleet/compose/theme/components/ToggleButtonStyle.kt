/*
 * Pairs shared button decorations with separate colors for unselected and selected states.
 */
package fleet.compose.theme.components

data class ToggleButtonStyle(
  val decorations: ButtonDecorations,
  val unselectedColors: ButtonColors,
  val selectedColors: ButtonColors,
)

/*
 * Maps a switch's checked flag and interaction state to fixed colors. The thumb depends only on
 * the checked flag, the track also has hovered variants, and the content color never varies.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.InteractionState
import elnovia.ElnoviaContext

class DefaultSwitchColors(
  private val trackChecked: Color,
  private val trackCheckedHovered: Color,
  private val trackUnchecked: Color,
  private val trackUncheckedHovered: Color,
  private val thumbChecked: Color,
  private val thumbUnchecked: Color,
  private val contentColor: Color
) : SwitchColors {

  @Composable
  override fun ElnoviaContext.thumbColor(checked: Boolean, interactionState: InteractionState): Color =
    if (checked) thumbChecked else thumbUnchecked

  @Composable
  override fun ElnoviaContext.trackColor(checked: Boolean, interactionState: InteractionState): Color =
    if (checked) {
      // Only InteractionState.Hovered selects a hovered track color; every other interaction state
      // uses the plain checked or unchecked color.
      if (interactionState is InteractionState.Hovered) trackCheckedHovered else trackChecked
    } else {
      if (interactionState is InteractionState.Hovered) trackUncheckedHovered else trackUnchecked
    }

  /**
   * Both parameters are ignored, so content color stays the same whether the switch is checked or
   * hovered.
   */
  @Composable
  override fun ElnoviaContext.contentColor(checked: Boolean, interactionState: InteractionState): Color = contentColor
}

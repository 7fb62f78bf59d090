/*
 * Builds a two-state switch from plain boxes. One interaction source feeds both the toggleable and
 * hoverable modifiers. interactionState turns its hover and press flags into one InteractionState,
 * and SwitchColors combines that with the checked flag to colour the thumb, track and label. The
 * thumb moves by animating its start offset inside the track.
 */
package fleet.compose.theme.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import fleet.compose.theme.InteractionState
import elnovia.ElnoviaContext
import elnovia.ui.core.Initiator
import elnovia.ui.core.focusNode
import elnovia.ui.events.HandlerScope

/** Colours of a [Switch] by checked and interaction state: its thumb, track and label. */
interface SwitchColors {
  @Composable
  fun ElnoviaContext.thumbColor(checked: Boolean, interactionState: InteractionState): Color

  @Composable
  fun ElnoviaContext.trackColor(checked: Boolean, interactionState: InteractionState): Color

  @Composable
  fun ElnoviaContext.contentColor(checked: Boolean, interactionState: InteractionState): Color
}

/** The interaction state of a control from its [interactionSource]. */
@Composable
internal fun interactionState(interactionSource: MutableInteractionSource): InteractionState {
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  // Pressed outranks hovered. Focused and Disabled are never produced here; callers that need them
  // derive them separately.
  return when {
    pressed -> InteractionState.Pressed
    hovered -> InteractionState.Hovered
    else -> InteractionState.Default
  }
}

/**
 * A switch: a track with a thumb at its end while [checked], at its start otherwise, and an
 * optional [text] after it. A click (or Space while focused) calls [onCheckedChange] with the
 * negation of [checked].
 */
@Composable
fun ElnoviaContext.Switch(
  checked: Boolean,
  onCheckedChange: HandlerScope.(Boolean) -> Unit,
  colors: SwitchColors,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  text: String? = null,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val state = interactionState(interactionSource)
  // Captured during composition so the toggle callback, which runs later on input, builds its
  // HandlerScope on this node.
  val focusNode = this.focusNode
  // The track is 28 wide and the thumb 12. An offset of 14 leaves 28 − 14 − 12 = 2 on the right,
  // matching the 2 on the left when unchecked.
  val thumbOffset by animateDpAsState(if (checked) 14.dp else 2.dp)
  Row(
    modifier
      .toggleable(checked, interactionSource, indication = null, enabled = enabled, role = Role.Switch) {
        // toggleable hands over the negated value, so onCheckedChange receives !checked. The
        // initiator is always MouseEvent, whatever triggered the toggle.
        HandlerScope(focusNode, Initiator.MouseEvent).onCheckedChange(it)
      }
      .hoverable(interactionSource, enabled),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // CenterStart centres the 12-high thumb vertically, leaving 2 above and below in the 16-high
    // track, and measures the x offset from the left edge.
    Box(
      Modifier
        .size(28.dp, 16.dp)
        .background(with(colors) { trackColor(checked, state) }, CircleShape),
      contentAlignment = Alignment.CenterStart,
    ) {
      Box(Modifier.offset(x = thumbOffset).size(12.dp).background(with(colors) { thumbColor(checked, state) }, CircleShape))
    }
    if (text != null) {
      Spacer(Modifier.width(6.dp))
      UiText(text, with(colors) { contentColor(checked, state) })
    }
  }
}

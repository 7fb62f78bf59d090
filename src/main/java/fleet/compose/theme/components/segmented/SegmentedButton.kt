/*
 * Draws a row of selectable segments. Each segment has its own interaction source that serves both
 * clicks and hover, and interactionState turns that source into the state which
 * SegmentedButtonColors maps, together with selection, to fill, border, icon and text colours. The
 * component keeps no selection of its own: it shows selectedIndex and reports clicks through
 * onSelect, so the caller must update the index.
 */
package fleet.compose.theme.components.segmented

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.compose.theme.InteractionState
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.interactionState
import elnovia.ElnoviaContext
import elnovia.model.ThemeKey
import elnovia.ui.core.Initiator
import elnovia.ui.core.focusNode
import elnovia.ui.events.HandlerScope

/** Colours of a segment by selection and interaction state; a null border draws none. */
interface SegmentedButtonColors {
  @Composable
  fun ElnoviaContext.containerColor(selected: Boolean, interactionState: InteractionState): Color

  @Composable
  fun ElnoviaContext.contentColor(selected: Boolean, interactionState: InteractionState): Color

  @Composable
  fun ElnoviaContext.iconColor(selected: Boolean, interactionState: InteractionState): Color

  @Composable
  fun ElnoviaContext.borderColor(selected: Boolean, interactionState: InteractionState): Color?
}

/**
 * A row of segments labelled [labels], with the icons of [icons] where given; the one at
 * [selectedIndex] is selected. Clicking a segment calls [onSelect] with its index.
 */
@Composable
fun ElnoviaContext.SegmentedButton(
  labels: List<String>,
  selectedIndex: Int,
  onSelect: HandlerScope.(Int) -> Unit,
  colors: SegmentedButtonColors,
  modifier: Modifier = Modifier,
  icons: List<ThemeKey<String>?> = emptyList(),
) {
  // Captured once, so every click handler builds its HandlerScope with the same focus node.
  val focusNode = this.focusNode
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    labels.forEachIndexed { index, label ->
      val interactionSource = remember { MutableInteractionSource() }
      val state = interactionState(interactionSource)
      // An index outside the labels selects no segment.
      val selected = index == selectedIndex
      val shape = RoundedCornerShape(4.dp)
      // A null colour skips the border modifier altogether rather than drawing a transparent
      // border.
      val border = with(colors) { borderColor(selected, state) }
      // Background and border come before padding, so they cover the padding too, and heightIn
      // makes each segment at least 24 dp tall. indication = null turns off the default press
      // effect. Feedback comes only from the colours, because clickable and hoverable share the
      // same source.
      Row(
        Modifier
          .background(with(colors) { containerColor(selected, state) }, shape)
          .then(if (border != null) Modifier.border(Thickness.regular, border, shape) else Modifier)
          .clickable(interactionSource, indication = null) { HandlerScope(focusNode, Initiator.MouseEvent).onSelect(index) }
          .hoverable(interactionSource)
          .heightIn(min = 24.dp)
          .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A shorter icons list or a null entry leaves that segment with no icon and no spacer.
        val icon = icons.getOrNull(index)
        if (icon != null) {
          Icon(icon, palette = mapOf("icon" to with(colors) { iconColor(selected, state) }))
          Spacer(Modifier.width(4.dp))
        }
        UiText(label, with(colors) { contentColor(selected, state) })
      }
    }
  }
}

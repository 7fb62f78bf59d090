/*
 * Holds no selection state: the button shows the selected flag the caller passes, shares
 * decorations across both states and forwards onClick unchanged.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import elnovia.ElnoviaContext
import elnovia.ui.events.HandlerScope

/** A button in the selected or unselected colours of [style], by [selected]. */
@Composable
fun ElnoviaContext.ToggleButton(
  selected: Boolean,
  onClick: HandlerScope.() -> Unit,
  style: ToggleButtonStyle,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable ElnoviaContext.(Colors) -> Unit,
) {
  Button(
    onClick, modifier, ButtonStyle(style.decorations, if (selected) style.selectedColors else style.unselectedColors), enabled, content
  )
}

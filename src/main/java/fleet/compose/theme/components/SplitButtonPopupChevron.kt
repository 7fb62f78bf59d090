/*
 * Draws the chevron for the right half of a split button, expanded while popupShown is true and
 * colored from style, switching to the disabled foreground when enabled is false.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext

internal class SplitButtonPopupChevron(private val enabled: Boolean, private val style: ButtonStyle) : @Composable (ElnoviaContext, Colors, Boolean) -> Unit {
  @Composable override operator fun invoke(context: ElnoviaContext, colors: Colors, popupShown: Boolean) {
    val palette =
      mapOf("icon" to (if (enabled) style.colors.foregroundDefault else style.colors.disabledForeground))
    context.AnimatedChevron(
      expanded = popupShown,
      palette = palette,
    )
  }
}

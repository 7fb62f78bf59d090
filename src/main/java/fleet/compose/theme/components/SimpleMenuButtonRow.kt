/*
 * Renders a menu button's row content: an optional label followed by a chevron that animates
 * between collapsed and expanded according to popupShown. The label takes colors.foreground, while
 * the chevron color comes from style and switches to the disabled foreground when enabled is
 * false.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext

internal class SimpleMenuButtonRow(
  private val text: String?,
  private val colors: Colors,
  private val style: ButtonStyle,
  private val enabled: Boolean,
  private val popupShown: Boolean,
) : @Composable (RowScope) -> Unit {
  @Composable override operator fun invoke(row: RowScope) {
    with(ElnoviaContext.Default) {
      if (text != null) {
        UiText(
          text,
          colors.foreground,
          fontFeatures = style.decorations.fontFeatures,
        )

        // The 4dp gap exists only when a label comes before the chevron.
        Spacer(Modifier.width(4.dp))
      }

      val palette =
        mapOf("icon" to (if (enabled) style.colors.foregroundDefault else style.colors.disabledForeground))
      AnimatedChevron(
        expanded = popupShown,
        palette = palette,
      )
    }
  }
}

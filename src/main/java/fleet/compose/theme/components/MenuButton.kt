/*
 * Keeps one boolean state as the popup's open flag, starting false. The click handler flips it,
 * withCloseablePopup receives it as the popup's visibility, and the label row gets its current
 * value along with the text, colours and enabled flag.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import elnovia.ElnoviaContext
import elnovia.state
import elnovia.ui.components.PopupBuilder
import elnovia.ui.components.withCloseablePopup

/** A button showing [text] and a chevron; a click opens [popupBuilder] below it, a second one closes it. */
@Composable
fun ElnoviaContext.MenuButton(
  text: String?,
  popupBuilder: PopupBuilder,
  modifier: Modifier = Modifier,
  style: ButtonStyle = buttonStyle(),
  enabled: Boolean = true,
) {
  val shown = state { false }
  withCloseablePopup(visibility = shown, provideContent = popupBuilder) {
    Button({ shown.update { !it } }, modifier, style, enabled) { colors ->
      Row(verticalAlignment = Alignment.CenterVertically) { SimpleMenuButtonRow(text, colors, style, enabled, read(shown))(this) }
    }
  }
}

/*
 * Forwards each text input to an optional callback, then raises the shared text-changed flag.
 */
package fleet.compose.theme.components.combobox

import androidx.compose.runtime.MutableState
import elnovia.ui.events.HandlerScope

internal class ComboBoxTextInputHandler(
  private val comboBoxTextOnInput: (HandlerScope.(String) -> Unit)?,
  private val isTextChanged: MutableState<Boolean>,
) : (HandlerScope, String) -> Unit {

  override fun invoke(handlerScope: HandlerScope, text: String) {
    comboBoxTextOnInput?.invoke(handlerScope, text)
    // Raised even when no callback was supplied.
    isTextChanged.value = true
  }
}

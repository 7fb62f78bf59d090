// Stand-in for the framework's input events (fleet.compose.foundation.input): keyboard input that
// reaches a focused node, and the handlers that intercept it.
package fleet.compose.foundation.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.KeyEvent
import elnovia.model.Propagate
import elnovia.ui.core.LocalFocusNode
import elnovia.ui.core.rememberSlot
import elnovia.ui.events.HandlerScope

/** A key event; [text] is the text it types, null for keys that type nothing. */
class InputEvent(val keyEvent: KeyEvent) {
  val text: String?
    get() {
      val awt = keyEvent.awtEventOrNull ?: return null
      return awt.keyChar.takeIf { awt.id == java.awt.event.KeyEvent.KEY_TYPED && !it.isISOControl() }?.toString()
    }
}

/** Gives [handler] the input of the focus chain before the actions and the input method. */
fun Modifier.overrideInputHandler(handler: (HandlerScope, InputEvent) -> Propagate): Modifier = composed {
  rememberSlot(LocalFocusNode.current.inputHandlers, handler)
  Modifier
}

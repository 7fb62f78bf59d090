// Stand-in for the theme's mouse click modifier, on Compose pointer input.
package fleet.compose.theme.components.modifiers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import elnovia.model.Propagate
import elnovia.ui.core.Initiator
import elnovia.ui.core.LocalFocusNode
import elnovia.ui.events.HandlerScope
import elnovia.windowManagement.api.ElementState
import elnovia.windowManagement.api.MouseButton

/**
 * Calls [onPressed] and [onReleased] when [button] goes down and up over the element, and [onClick]
 * when it reaches [onlyOnState]. Events that an inner element consumed are skipped; with
 * [Propagate.STOP] this one consumes the events it handles.
 */
fun Modifier.clickable(
  onClick: HandlerScope.(PointerInputChange) -> Unit,
  onPressed: (HandlerScope.(PointerInputChange) -> Unit)? = null,
  onReleased: (HandlerScope.(PointerInputChange) -> Unit)? = null,
  button: MouseButton = MouseButton.Left,
  propagate: Propagate = Propagate.STOP,
  onlyOnState: ElementState = ElementState.Released,
): Modifier = composed {
  val focusNode = LocalFocusNode.current
  val click by rememberUpdatedState(onClick)
  val press by rememberUpdatedState(onPressed)
  val release by rememberUpdatedState(onReleased)
  pointerInput(focusNode, button, propagate, onlyOnState) {
    val scope = HandlerScope(focusNode, Initiator.MouseEvent)
    awaitPointerEventScope {
      while (true) {
        val event = awaitPointerEvent()
        val state = when (event.type) {
          PointerEventType.Press -> ElementState.Pressed
          PointerEventType.Release -> ElementState.Released
          else -> continue
        }
        val change = event.changes.firstOrNull()
        if (event.button != button.pointerButton || change == null || change.isConsumed) continue
        (if (state == ElementState.Pressed) press else release)?.invoke(scope, change)
        if (state == onlyOnState) scope.click(change)
        if (propagate == Propagate.STOP) change.consume()
      }
    }
  }
}

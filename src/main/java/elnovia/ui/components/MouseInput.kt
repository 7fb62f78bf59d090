/*
 * Pointer helpers that tie Compose gesture handling to the focus node tree. mouseInput reports
 * each press with a HandlerScope built from the local focus node and a mouse-event initiator.
 * mouseBlocker consumes every change in the Main pass, and clickable reports presses that end with
 * a release. The composable variants hand their modifier to withModifier, so it applies to the
 * layout of the given content.
 */
package elnovia.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput

import elnovia.ElnoviaContext
import elnovia.ui.core.LocalFocusNode
import elnovia.ui.core.Initiator
import elnovia.ui.core.focusNode
import elnovia.ui.events.HandlerScope
import elnovia.ui.withModifier

/**
 * Calls [onMouseDown] on every press inside the element, after its children had the event.
 */
fun Modifier.mouseInput(
  onMouseDown: ((HandlerScope, PointerInputChange) -> Unit)? = null,
): Modifier = if (onMouseDown == null) this else composed {
  // Read inside composed so the handler scope names the focus node where the modifier is used.
  val focusNode = LocalFocusNode.current
  // Keyed on the callback: passing a new callback restarts the gesture loop.
  pointerInput(onMouseDown) {
    awaitEachGesture {
      // requireUnconsumed = false lets presses that children already consumed reach the callback;
      // the down is not consumed here.
      val down = awaitFirstDown(requireUnconsumed = false)
      onMouseDown(HandlerScope(focusNode, Initiator.MouseEvent), down)
    }
  }
}

/**
 * Swallows every pointer event that reaches the element, so nothing behind or around it reacts.
 */
fun Modifier.mouseBlocker(): Modifier = pointerInput(Unit) {
  awaitPointerEventScope {
    while (true) {
      // The Main pass reaches children before this element, so they react first; the changes are
      // then marked consumed for ancestors and siblings that check consumption. The loop only ends
      // when the pointer input is cancelled.
      awaitPointerEvent(PointerEventPass.Main).changes.forEach { it.consume() }
    }
  }
}

/**
 * Lays out [content] in an area that keeps pointer events from reaching what is behind it; the
 * content itself still receives them first.
 */
@Composable
fun ElnoviaContext.mouseBlocker(content: @Composable ElnoviaContext.() -> Unit) {
  withModifier(Modifier.mouseBlocker(), content)
}

/**
 * Lays out [content] and calls [onClick] when the area is clicked (pressed and released inside).
 */
@Composable
fun ElnoviaContext.clickable(
  onClick: (HandlerScope, PointerInputChange) -> Unit,
  content: @Composable ElnoviaContext.() -> Unit,
) {
  // Captured during composition so the click callback gets the focus node in effect here.
  val node = focusNode
  withModifier(Modifier.pointerInput(onClick) {
    awaitEachGesture {
      // The default awaitFirstDown needs an unconsumed down, so a press that a child consumed
      // starts no click.
      awaitFirstDown()
      // null when the pointer leaves the area or the gesture is cancelled, so dragging out of the
      // area gives no click.
      val up = waitForUpOrCancellation()
      if (up != null) {
        up.consume()
        onClick(HandlerScope(node, Initiator.MouseEvent), up)
      }
    }
  }, content)
}

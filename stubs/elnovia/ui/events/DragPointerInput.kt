// Stand-in for the framework's drag input (elnovia.ui.events): pointer drags on Compose pointer input.
package elnovia.ui.events

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.DpOffset
import elnovia.model.Propagate
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import fleet.compose.theme.events.DragPosition

/**
 * Reports drags: [onDrag] with the press position once the pointer moved past the touch slop,
 * [onDragMove] for each move, [onDragEnd] on release or cancel. Positions are relative to the
 * modified element (and to the screen). With [Propagate.STOP] the drag's events are consumed. Also feeds
 * [KeyboardModifiers] from every pointer event over the element.
 */
fun Modifier.dragPointerInput(
  focusNode: FocusNode,
  propagate: Propagate,
  onDrag: HandlerScope.(DragPosition) -> Unit,
  onDragEnd: HandlerScope.() -> Unit,
  onDragMove: HandlerScope.(DragPosition) -> Unit,
): Modifier = composed {
  val start by rememberUpdatedState(onDrag)
  val end by rememberUpdatedState(onDragEnd)
  val move by rememberUpdatedState(onDragMove)
  val coordinates = remember { arrayOfNulls<LayoutCoordinates>(1) }
  onGloballyPositioned { coordinates[0] = it }
    .pointerInput(Unit) {
      awaitPointerEventScope {
        while (true) {
          val modifiers = awaitPointerEvent(PointerEventPass.Initial).keyboardModifiers
          KeyboardModifiers.update(modifiers.isShiftPressed, modifiers.isAltPressed)
        }
      }
    }
    .pointerInput(focusNode, propagate) {
      val scope = HandlerScope(focusNode, Initiator.MouseEvent)
      fun dp(offset: Offset) = DpOffset(offset.x.toDp(), offset.y.toDp())
      fun position(offset: Offset) =
        DragPosition(dp(offset), dp(coordinates[0]?.takeIf { it.isAttached }?.localToScreen(offset) ?: offset))
      awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        var dragging = false
        while (true) {
          val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
          if (!change.pressed) break
          if (!dragging && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            dragging = true
            scope.start(position(down.position))
          }
          if (dragging && change.positionChanged()) {
            scope.move(position(change.position))
            if (propagate == Propagate.STOP) change.consume()
          }
        }
        if (dragging) scope.end()
      }
    }
}

/*
 * Input and drawing helpers shared by the theme's components. focusRing draws an outline outside
 * the bounds only while a flag is set. contextMenuClickableModifier watches every pointer event
 * for secondary-button presses and does not consume them. draggable lays a full-size Box over the
 * current area and records its layout coordinates on each positioning pass. It then turns drag
 * gestures into HandlerScope callbacks that carry local and screen positions in dp, and toDpOffset
 * converts those positions using whatever Density is in context.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.events.DragPosition
import elnovia.ElnoviaContext
import elnovia.ui.core.Initiator
import elnovia.ui.core.focusNode
import elnovia.ui.events.HandlerScope

/** While [focused], draws a ring of [width] in [color] just outside the [shape] of the bounds. */
fun Modifier.focusRing(focused: Boolean, shape: Shape, color: Color, width: Dp = Thickness.thick): Modifier =
  if (!focused) this else drawBehind {
    val w = width.toPx()
    // The ring's path lies w/2 outside the bounds, so a stroke of width w runs from the bounds
    // edge outwards. E.g. width 2 px on a 100×40 box gives a 102×42 outline at (-1, -1), stroked
    // from 0 out to -2.
    translate(-w / 2, -w / 2) {
      drawOutline(shape.createOutline(Size(size.width + w, size.height + w), layoutDirection, this), color, style = Stroke(w))
    }
  }

/** Calls [onContextMenu] on each press of the secondary mouse button; the press goes on to other handlers. */
fun Modifier.contextMenuClickableModifier(onContextMenu: (PointerInputChange) -> Unit): Modifier =
  pointerInput(onContextMenu) {
    awaitPointerEventScope {
      while (true) {
        val event = awaitPointerEvent()
        // The change is not consumed, so other handlers still see the press. A primary press while
        // the secondary button is already held also fires, since buttons holds the full button
        // state.
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) onContextMenu(event.changes.first())
      }
    }
  }

/**
 * Makes the current area draggable: a drag reports its start, each move and its end or cancel, with
 * positions relative to the area (`sourceRelative`) and to the screen.
 */
@Composable
fun ElnoviaContext.draggable(
  onDragStart: HandlerScope.(DragPosition) -> Unit,
  onDragEnd: HandlerScope.() -> Unit,
  onDrag: HandlerScope.(DragPosition) -> Unit,
  onDragCancel: HandlerScope.() -> Unit,
) {
  val focusNode = this.focusNode
  // rememberUpdatedState lets the pointerInput(Unit) block, which never restarts, call the latest
  // callbacks.
  val start by rememberUpdatedState(onDragStart)
  val end by rememberUpdatedState(onDragEnd)
  val move by rememberUpdatedState(onDrag)
  val cancel by rememberUpdatedState(onDragCancel)
  // This is a plain array rather than state: only the positioning callback writes it and only the
  // gesture handlers read it, so updates cause no recomposition.
  val coordinates = remember { arrayOfNulls<LayoutCoordinates>(1) }
  Box(
    Modifier
      .fillMaxSize()
      .onGloballyPositioned { coordinates[0] = it }
      .pointerInput(Unit) {
        fun scope() = HandlerScope(focusNode, Initiator.MouseEvent)
        fun position(offset: Offset) = DragPosition(
          offset.toDpOffset(),
          (coordinates[0]?.takeIf { it.isAttached }?.localToScreen(offset) ?: offset).toDpOffset(),
        )
        // toDpOffset takes its Density from the pointer input scope. Each move's change is
        // consumed so that enclosing handlers do not also act on it.
        detectDragGestures(
          onDragStart = { scope().start(position(it)) },
          onDragEnd = { scope().end() },
          onDragCancel = { scope().cancel() },
          onDrag = { change, _ ->
            change.consume()
            scope().move(position(change.position))
          },
        )
      }
  )
}

/** Converts a pixel offset to dp at the density in context. */
context(density: Density)
/**
 * E.g. Offset(30f, 10f) at density 2 becomes DpOffset(15.dp, 5.dp).
 */
internal fun Offset.toDpOffset(): DpOffset = with(density) { DpOffset(x.toDp(), y.toDp()) }

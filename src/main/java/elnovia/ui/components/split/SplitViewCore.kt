/*
 * Draws a split view by hand inside BoxWithConstraints: the first part at the origin, the splitter
 * line after it, the second part offset past the line, and a hit zone over the line that turns
 * pointer drags into SplitModel.drag calls. Every length is worked out along the split axis and
 * then turned into x and y by the local helpers, so the same code serves both directions. Drags
 * write the model's state cell, and reading that cell during composition places the parts again.
 */
package elnovia.ui.components.split

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.awt.Cursor

import elnovia.ElnoviaContext
import elnovia.ui.withModifier

/**
 * Lays out [first] and [second] on both sides of a splitter; dragging the splitter's hit zone
 * moves it and writes [SplitModel.state].
 */
@Composable
fun ElnoviaContext.splitViewCore(
  model: SplitModel,
  first: @Composable ElnoviaContext.() -> Unit,
  second: @Composable ElnoviaContext.() -> Unit,
  modifier: Modifier = Modifier,
) {
  val options = model.options
  val vertical = model.direction == SplitDirection.VERTICAL
  // The hover and drag flags widen the hit zone and choose the indicator colours.
  val hovered = remember { mutableStateOf(false) }
  val dragging = remember { mutableStateOf(false) }
  // Position and size along the split axis, and the full cross-axis extent.
  fun at(along: Dp) = if (vertical) DpOffset(0.dp, along) else DpOffset(along, 0.dp)
  fun sized(along: Dp, across: Dp) = if (vertical) DpSize(across, along) else DpSize(along, across)
  BoxWithConstraints(modifier) {
    val total = if (vertical) maxHeight else maxWidth
    val across = if (vertical) maxWidth else maxHeight
    // The splitter's thickness is not shared out: a total of 500 dp with thickness 1 leaves 499
    // for the parts.
    val available = (total - options.thickness).coerceAtLeast(0.dp)
    // The gesture loop below starts only once (pointerInput(Unit)); these states give it the
    // latest available length and model.
    val currentAvailable = rememberUpdatedState(available)
    val currentModel = rememberUpdatedState(model)
    // Reading the state here lays the parts out again after each drag.
    val firstLength = model.firstLength(read(model.state), available)
    withModifier(Modifier.size(sized(firstLength, across))) { first() }
    // The second part starts after the line and takes the rest. With 499 available at ratio 0.5,
    // the first part is 249.5 dp long, and the second starts at 250.5 and is 249.5 long.
    val secondStart = firstLength + options.thickness
    withModifier(Modifier.offset(at(secondStart).x, at(secondStart).y).size(sized(total - secondStart, across))) { second() }
    // The splitter line, drawn between the insets.
    val lineLength = (across - options.firstPartStartInset - options.endInset).coerceAtLeast(0.dp)
    // The line starts at the end of the first part and is shifted along its length by
    // firstPartStartInset.
    val lineOffset = at(firstLength) + if (vertical) DpOffset(options.firstPartStartInset, 0.dp) else DpOffset(0.dp, options.firstPartStartInset)
    Box(
      Modifier.offset(lineOffset.x, lineOffset.y)
        .size(sized(options.thickness, lineLength))
        .background(options.splitterColor)
    )
    // The hit zone reaches zoneWidth beyond the line on both sides, wider while hovered or dragged.
    val zoneWidth = if (hovered.value || dragging.value) options.hoveredZoneWidth else options.enabledZoneWidth
    // With a first length of 200, a zone width of 2 and thickness 1, the zone covers 198 to 203.
    val zoneOffset = at(firstLength - zoneWidth)
    // The indicator shows while hovered or dragging, except during a drag when
    // hideIndicatorWhenDragging is set.
    val active = (hovered.value || dragging.value) && !(options.hideIndicatorWhenDragging && dragging.value)
    // The pressed colours replace the hover colours while dragging.
    val centerColor = if (dragging.value) options.pressedIndicatorColor else options.hoveredIndicatorColor
    val edgeColor = if (dragging.value) options.pressedEdgeRadiusColor else options.hoveredEdgeRadiusColor
    Box(
      Modifier.offset(zoneOffset.x, zoneOffset.y)
        .size(sized(options.thickness + zoneWidth * 2, across))
        .pointerHoverIcon(PointerIcon(Cursor(if (vertical) Cursor.N_RESIZE_CURSOR else Cursor.E_RESIZE_CURSOR)))
        .onPointerEvent(PointerEventType.Enter) { hovered.value = true }
        .onPointerEvent(PointerEventType.Exit) { hovered.value = false }
        .pointerInput(Unit) {
          // Follows the pointer from the press on, with no touch slop, so the splitter stays under it.
          awaitEachGesture {
            // The press is consumed so other pointer handlers skip it.
            val down = awaitFirstDown()
            down.consume()
            dragging.value = true
            // drag follows this pointer until it is released or cancelled; each move is converted
            // from px to dp and applied along the split axis.
            drag(down.id) { change ->
              val amount = change.positionChange()
              change.consume()
              currentModel.value.drag((if (vertical) amount.y else amount.x).toDp(), currentAvailable.value)
            }
            // Cleared once the drag ends, which narrows the zone again unless the pointer still
            // hovers.
            dragging.value = false
          }
        }
        .clip(RoundedCornerShape(zoneWidth))
        .drawBehind {
          // Fills the rounded zone with the edge colour, then draws a band as thick as the line at
          // offset zoneWidth, which lies exactly over the splitter line.
          if (active) {
            drawRect(edgeColor)
            val line = options.thickness.toPx()
            val inset = zoneWidth.toPx()
            drawRect(
              centerColor,
              topLeft = if (vertical) Offset(0f, inset) else Offset(inset, 0f),
              size = if (vertical) Size(size.width, line) else Size(line, size.height),
            )
          }
        }
    )
  }
}

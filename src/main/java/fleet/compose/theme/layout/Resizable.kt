/*
 * Builds boxes the user can resize. resizable keeps the requested size in a ProposedSize cell and
 * hands that cell, the offered constraints' scope and a shared OriginalBounds to ResizableContent.
 * ResizableBoxContent overlays drag handles on the content; each handle pairs a start handler, an
 * end handler and a per-position handler, all of which share that OriginalBounds and write the
 * size cell. coerced clamps a ProposedSize into Constraints, and tighten narrows Constraints to a
 * ProposedSize.
 */
package fleet.compose.theme.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import fleet.compose.theme.Edge
import fleet.compose.theme.density
import fleet.compose.theme.events.DragPosition
import fleet.util.EnumSet
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.state

/** Axes on which a resizable box grows on both sides at once, as it does when centred. */
enum class GrowAxis { HORIZONTAL, VERTICAL }

/** The size a resizable box asks for; a null side follows the content. */
data class ProposedSize(val width: Dp?, val height: Dp?)

/** This size with each set side kept within [constraints]. */
internal fun ProposedSize.coerced(constraints: Constraints, density: Density): ProposedSize = with(density) {
  /**
   * Clamps each set side into the constraints, converted to dp. At density 2, a 500 dp width
   * against a maxWidth of 600 px becomes 300 dp; a null side stays null.
   */
  ProposedSize(
    width?.coerceIn(constraints.minWidth.toDp(), constraints.maxWidth.toDp()),
    height?.coerceIn(constraints.minHeight.toDp(), constraints.maxHeight.toDp()),
  )
}

/** These constraints fixed to each set side of [size]; a null side keeps its range. */
internal fun Constraints.tighten(size: ProposedSize, density: Density): Constraints = with(density) {
  // constrainWidth clamps the pixel size into the existing range: at density 1, 500 dp against
  // 0..400 gives 400.
  val width = size.width?.let { constrainWidth(it.roundToPx()) }
  val height = size.height?.let { constrainHeight(it.roundToPx()) }
  // A set side becomes both the minimum and the maximum, as in Constraints(400, 400, …); a null
  // side keeps its old range.
  Constraints(width ?: minWidth, width ?: maxWidth, height ?: minHeight, height ?: maxHeight)
}

/**
 * A box around [builder]'s content that the user resizes by dragging the [borders] it lists, and the
 * right-hand corners between two of them. The size is kept in [size] (null sides follow the
 * content) and stays within the space the box is offered; on an axis in [growAxis] it grows on
 * both sides, so the dragged border follows the pointer in a centred box.
 */
@Composable
fun ElnoviaContext.resizable(
  borders: EnumSet<Edge>,
  modifier: Modifier = Modifier,
  size: StateCell<ProposedSize> = state { ProposedSize(null, null) },
  growAxis: EnumSet<GrowAxis> = EnumSet(emptyList()),
  builder: @Composable BoxScope.() -> Unit,
) {
  // Read once here, so the same density reaches the remembered bounds and every handler.
  val density = density
  // Remembered per density, so a density change produces a new OriginalBounds.
  val originalBounds = remember(density) { OriginalBounds(density) }
  // BoxWithConstraints exposes the offered constraints, and ResizableContent's result is applied
  // to its scope.
  BoxWithConstraints(modifier) { ResizableContent(size, originalBounds, builder, borders, density, growAxis)(this) }
}

/**
 * An area that blocks the pointer from what lies beneath, shows [pointerIcon] on hover and reports
 * a drag's start, each position (in root coordinates) and its end.
 */
@Composable
fun ElnoviaContext.draggableArea(
  pointerIcon: PointerIcon,
  onDragStart: (ClosureContext) -> Unit,
  onDragEnd: (ClosureContext) -> Unit,
  onDrag: (ClosureContext, DragPosition) -> Unit,
) {
  DraggableAreaBlock(pointerIcon, onDragStart, onDragEnd, onDrag)(this)
}

/**
 * Thickness of each border handle strip; corner handles are squares twice this size.
 */
private val BorderHandle = 4.dp

/** [builder]'s content, then a drag handle on each border that [borders] enables and on the right corners between two. */
@Composable
internal fun BoxScope.ResizableBoxContent(
  builder: @Composable BoxScope.() -> Unit,
  borders: EnumSet<Edge>,
  originalBounds: OriginalBounds,
  density: Density,
  growAxis: EnumSet<GrowAxis>,
  size: StateCell<ProposedSize>,
  popupConstraints: Constraints,
) {
  // The content comes first, so the handles sit over it and receive the pointer before it wherever
  // they overlap.
  builder()
  val bounds = originalBounds
  // matchParentSize lays the handle layer over the content's bounds without changing the box's
  // size.
  Box(Modifier.matchParentSize()) {
    if (Edge.Left in borders) {
      // Each border handle is a strip along its edge, spanning that edge's full length, with the
      // matching resize cursor.
      ResizeHandle(Modifier.align(Alignment.CenterStart).fillMaxHeight().width(BorderHandle), Cursor.W_RESIZE_CURSOR,
                   VerticalBorderDragStart(bounds), VerticalBorderDragEnd(bounds),
                   LeftBorderWidthDrag(bounds, density, growAxis, size, popupConstraints))
    }
    if (Edge.Right in borders) {
      ResizeHandle(Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(BorderHandle), Cursor.E_RESIZE_CURSOR,
                   VerticalDragStart(bounds), VerticalDragEnd(bounds),
                   RightBorderWidthDrag(bounds, density, growAxis, size, popupConstraints))
    }
    if (Edge.Top in borders) {
      ResizeHandle(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(BorderHandle), Cursor.N_RESIZE_CURSOR,
                   HorizontalBorderDragStart(bounds), HorizontalBorderDragEnd(bounds),
                   HorizontalBorderHeightDrag(bounds, density, growAxis, size, popupConstraints))
    }
    if (Edge.Bottom in borders) {
      ResizeHandle(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(BorderHandle), Cursor.S_RESIZE_CURSOR,
                   HorizontalDragStart(bounds), HorizontalDragEnd(bounds),
                   BottomBorderHeightDrag(bounds, density, growAxis, size, popupConstraints))
    }
    // Corner handles need both neighbouring borders and exist only for the right-hand corners.
    // They come after the border handles, so they sit above them where they overlap.
    if (Edge.Top in borders && Edge.Right in borders) {
      ResizeHandle(Modifier.align(Alignment.TopEnd).size(BorderHandle * 2), Cursor.NE_RESIZE_CURSOR,
                   TopRightCornerDragStart(bounds), TopRightCornerDragEnd(bounds),
                   TopRightCornerDrag(bounds, density, growAxis, size, popupConstraints))
    }
    if (Edge.Bottom in borders && Edge.Right in borders) {
      ResizeHandle(Modifier.align(Alignment.BottomEnd).size(BorderHandle * 2), Cursor.SE_RESIZE_CURSOR,
                   BottomRightCornerDragStart(bounds), BottomRightCornerDragEnd(bounds),
                   BottomRightCornerDrag(bounds, density, growAxis, size, popupConstraints))
    }
  }
}

@Composable
private fun ResizeHandle(
  modifier: Modifier,
  cursor: Int,
  onDragStart: (ClosureContext) -> Unit,
  onDragEnd: (ClosureContext) -> Unit,
  onDrag: (ClosureContext, DragPosition) -> Unit,
) {
  Box(modifier) {
    // The AWT cursor constant becomes a PointerIcon. Since this composable has no context of its
    // own, it passes ElnoviaContext.Default.
    DraggableAreaBlock(PointerIcon(Cursor(cursor)), onDragStart, onDragEnd, onDrag)(ElnoviaContext.Default)
  }
}

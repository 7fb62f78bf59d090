/*
 * A scroll container for the Elnovia layout system, with fade edges and scrollbars. scroll
 * measures its content with unbounded constraints along the scrolled axes and stores content and
 * viewport sizes in the shared ScrollState cell. It places a scroll node, then the content offset
 * by the clamped position, and afterwards runs the scroll requests queued on that node. The wheel
 * handler, the scrollbar drag and the fade drawer all read or write that same cell, so a change
 * made by any one of them shows in the others on the next pass.
 */
package elnovia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.dp

import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.util.AtomicRef

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.Propagate
import elnovia.state
import elnovia.ui.core.DensityProvider
import elnovia.ui.core.LayoutThunk
import elnovia.ui.core.MouseWheelScrollHandler
import elnovia.ui.core.NodeLayoutThunk
import elnovia.ui.core.NodeWithOverlays
import elnovia.ui.core.RenderId
import elnovia.ui.core.ScrollAnchor
import elnovia.ui.core.ScrollAnchorThunkBuilder
import elnovia.ui.core.ScrollDirection
import elnovia.ui.core.ScrollFadeDrawer
import elnovia.ui.core.ScrollNodeFactory
import elnovia.ui.core.ScrollPositionUpdater
import elnovia.ui.core.ScrollState
import elnovia.ui.core.applyWaitingScrolls
import elnovia.ui.core.clampScrollPosition
import elnovia.ui.core.collectLayoutBuilder
import elnovia.ui.core.layout
import elnovia.ui.core.realizeThunk
import elnovia.ui.core.rememberNode
import elnovia.ui.core.scrollByDelta
import elnovia.ui.withModifier

/** When a scrollbar shows: while the content overflows, always, or never (scrolling still works). */
enum class ScrollBarVisibility { AUTO, ALWAYS_VISIBLE, NEVER_VISIBLE }

/** Fades [width] of the content into [color] at each edge beyond which there is more to scroll. */
data class FadeOptions(val color: Color, val width: Dp)

/** Distance one wheel notch scrolls. */
private val wheelStep = 40.dp

/**
 * Thickness of both scrollbars; each track sits flush against the viewport's edge.
 */
private val scrollbarThickness = 6.dp

/**
 * Draws the fade edges: at each side of the viewport beyond which the scroll state of [reader] has
 * more content, a gradient from [color] to transparent over [width].
 */
fun ContentDrawScope.drawScrollFadeEdges(color: Color, width: Dp, reader: (ClosureContext) -> ScrollState) {
  val state = reader(ElnoviaContext)
  // Nothing is drawn until a layout pass has stored both sizes.
  val content = state.contentSize ?: return
  val scroll = state.scrollSize ?: return
  val w = width.toPx()
  val transparent = color.copy(alpha = 0f)
  // Example: content 500dp high in a 200dp viewport. The top fade shows once the position is above
  // 0, and the bottom fade shows until the position reaches 300dp.
  if (state.position.y > 0.dp) {
    drawRect(Brush.verticalGradient(listOf(color, transparent), 0f, w), size = Size(size.width, w))
  }
  if (state.position.y < content.height - scroll.height) {
    drawRect(Brush.verticalGradient(listOf(transparent, color), size.height - w, size.height), Offset(0f, size.height - w), Size(size.width, w))
  }
  if (state.position.x > 0.dp) {
    drawRect(Brush.horizontalGradient(listOf(color, transparent), 0f, w), size = Size(w, size.height))
  }
  if (state.position.x < content.width - scroll.width) {
    drawRect(Brush.horizontalGradient(listOf(transparent, color), size.width - w, size.width), Offset(size.width - w, 0f), Size(w, size.height))
  }
}

/**
 * A viewport on [content], which is unbounded along [direction]: the wheel and the scrollbars move
 * the position in [scrollState]; content that asks to be scrolled into view (scrollTo) finds the
 * container through its node. With [fadeOptions] the edges with more content fade out.
 */
@Composable
fun ElnoviaContext.scroll(
  direction: ScrollDirection = ScrollDirection.VERTICAL,
  horizontalScrollBarVisibility: ScrollBarVisibility = ScrollBarVisibility.AUTO,
  verticalScrollBarVisibility: ScrollBarVisibility = ScrollBarVisibility.AUTO,
  modifier: Modifier = Modifier,
  scrollState: StateCell<ScrollState> = state { ScrollState() },
  fadeOptions: FadeOptions? = null,
  propagate: Propagate = Propagate.CONTINUE,
  content: @Composable ElnoviaContext.() -> Unit,
) {
  // Captured so the layout and draw lambdas run against this context.
  val context = this
  val density = LocalDensity.current
  val densityState = state { DensityProvider(density)() }
  // Anchor refs that ScrollAnchorThunkBuilder reads and writes across layout passes; they are
  // AtomicRefs, not Compose state, so writing them triggers no recomposition.
  val anchorRef = remember { AtomicRef<ScrollAnchor?>(null) }
  val oldAnchorRef = remember { AtomicRef<ScrollAnchor?>(null) }
  // State, so that the layout runs again once the viewport is first positioned and scroll requests find its coordinates.
  val viewport = remember { mutableStateOf<LayoutCoordinates?>(null) }
  // Ids kept stable across recompositions for the container and content layouts.
  val containerId = remember { RenderId() }
  val contentId = remember { RenderId() }
  // The content is collected as a layout builder and measured inside layout below, not composed in
  // place.
  val contentBuilder = collectLayoutBuilder { content() }
  // Any direction other than VERTICAL scrolls horizontally, and any other than HORIZONTAL scrolls
  // vertically.
  val horizontal = direction != ScrollDirection.VERTICAL
  val vertical = direction != ScrollDirection.HORIZONTAL
  val wheel = MouseWheelScrollHandler(scrollState, propagate)
  val scrollModifier = Modifier
    .clipToBounds()
    .onGloballyPositioned { viewport.value = it }
    .onPointerEvent(PointerEventType.Scroll) { event ->
      // A scroll container inside this one that scrolled already consumed the event.
      if (event.changes.any { it.isConsumed }) return@onPointerEvent
      // Only the first change's delta is used.
      val delta = event.changes.first().scrollDelta
      val step = wheelStep.toPx()
      // Wheel deltas count notches: delta.y = 1.5 at 40dp per notch and density 2 gives 120px. The
      // axis that does not scroll gets 0.
      val consumed = wheel(this, Offset(if (horizontal) delta.x * step else 0f, if (vertical) delta.y * step else 0f))
      // Left unconsumed when the handler reports no scroll, so an outer container can still take
      // the event.
      if (consumed) event.changes.forEach { it.consume() }
    }
    .let { if (fadeOptions != null) it.drawWithContent(ScrollFadeDrawer(fadeOptions, scrollState, context)) else it }
  withModifier(modifier) {
    // propagateMinConstraints passes the Box's minimum size on to the layout and the scrollbar
    // overlay.
    Box(scrollModifier, propagateMinConstraints = true) {
      layout { constraints ->
        // The content fills at least the viewport, and is unbounded along the scroll axes.
        val childConstraints = Constraints(
          minWidth = constraints.minWidth,
          minHeight = constraints.minHeight,
          maxWidth = if (horizontal) Constraints.Infinity else constraints.maxWidth,
          maxHeight = if (vertical) Constraints.Infinity else constraints.maxHeight,
        )
        val contentThunk = ScrollAnchorThunkBuilder(contentBuilder, contentId, oldAnchorRef, anchorRef, scrollState)(context, childConstraints)
        val contentSize = IntSize(contentThunk.width, contentThunk.height)
        // Viewport size is the content size coerced into the incoming constraints: content 800
        // high with a maximum of 300 gives 300, and content smaller than the minimum grows to it.
        val scrollSize = constraints.constrain(contentSize)
        val dpContentSize = DpSize(contentSize.width.toDp(), contentSize.height.toDp())
        // Stores the new sizes in the cell before the position is read below.
        ScrollPositionUpdater(scrollState, densityState, density, dpContentSize, this, contentSize, scrollSize)()
        val position = scrollState.value.position
        val offset = clampScrollPosition(IntOffset(position.x.roundToPx(), position.y.roundToPx()), contentSize, scrollSize)
        val scrollNode = rememberNode(scrollSize, ScrollNodeFactory(scrollSize, containerId, scrollState))
        // Set on every pass from the state, so scroll requests get the viewport's coordinates once
        // it has been positioned.
        scrollNode.coordinates = viewport.value
        // The scroll node sits at the origin, fixed to the viewport size.
        place(IntOffset.Zero, NodeLayoutThunk(NodeWithOverlays(scrollNode), Constraints.fixed(scrollSize.width, scrollSize.height)))
        // The content's node goes below the scroll node, where scrollTo finds the container.
        place(-offset, context.LayoutThunk(contentId, contentSize.width, contentSize.height, childConstraints) { ctx, rect ->
          ctx.realizeThunk(contentThunk, rect).also { it.node.parent = scrollNode }
        })
        // Runs after the content is placed and its node is parented, so queued scrollTo requests
        // can resolve.
        scrollNode.applyWaitingScrolls()
        // The container reports the viewport size, not the content size.
        scrollSize
      }
      // Matches the viewport and comes after the layout, so the scrollbars are drawn over the
      // content.
      Box(Modifier.matchParentSize()) {
        if (horizontal) scrollbar(scrollState, false, horizontalScrollBarVisibility)
        if (vertical) scrollbar(scrollState, true, verticalScrollBarVisibility)
      }
    }
  }
}

/** The scrollbar of one axis: a thumb sized and placed by the viewport's share of the content, dragged to scroll. */
@Composable
private fun ElnoviaContext.scrollbar(scrollState: StateCell<ScrollState>, vertical: Boolean, visibility: ScrollBarVisibility) {
  if (visibility == ScrollBarVisibility.NEVER_VISIBLE) return
  val state = read(scrollState)
  val content = state.contentSize ?: return
  val scroll = state.scrollSize ?: return
  val contentLength = if (vertical) content.height else content.width
  val scrollLength = if (vertical) scroll.height else scroll.width
  // No bar while the content length is zero, which the ratio would divide by, or under AUTO while
  // nothing overflows. ALWAYS_VISIBLE still draws a full-length thumb.
  if (contentLength <= 0.dp || (contentLength <= scrollLength && visibility == ScrollBarVisibility.AUTO)) return
  // Example: viewport 200dp, content 800dp, so the ratio is 0.25 and the thumb is 50dp; position
  // 300dp puts the thumb at 75dp.
  val ratio = (scrollLength / contentLength).coerceAtMost(1f)
  val thumbLength = scrollLength * ratio
  val thumbOffset = (if (vertical) state.position.y else state.position.x) * ratio
  // The local style chooses rounded or square thumb corners.
  val shape = if (IslandsLayoutLocals.LocalScrollbarStyle.current == ScrollbarStyle.Round) RoundedCornerShape(scrollbarThickness / 2) else RectangleShape
  val color = theme[ThemeKeys.TextSecondary].copy(alpha = 0.5f)
  // The thumb moves by the drag; the content by as much more as it is longer than the viewport.
  val currentRatio = rememberUpdatedState(ratio)
  val thumbModifier = Modifier
    .pointerInput(scrollState, vertical) {
      awaitEachGesture {
        // Consuming the down keeps the press from other handlers under the thumb.
        val down = awaitFirstDown()
        down.consume()
        drag(down.id) { change ->
          val amount = change.positionChange()
          change.consume()
          // The drag is divided by the ratio: dragging 10dp at ratio 0.25 scrolls 40dp.
          val delta = (if (vertical) amount.y else amount.x).toDp() / currentRatio.value
          scrollByDelta(scrollState, if (vertical) 0.dp else delta, if (vertical) delta else 0.dp)
        }
      }
    }
    .background(color, shape)
  // The track runs along the right edge for a vertical bar and along the bottom edge for a
  // horizontal one.
  Box(Modifier.size(if (vertical) DpSize(scrollbarThickness, scroll.height) else DpSize(scroll.width, scrollbarThickness))
        .offset(if (vertical) scroll.width - scrollbarThickness else 0.dp, if (vertical) 0.dp else scroll.height - scrollbarThickness)) {
    Box(Modifier.offset(if (vertical) 0.dp else thumbOffset, if (vertical) thumbOffset else 0.dp)
          .size(if (vertical) DpSize(scrollbarThickness, thumbLength) else DpSize(thumbLength, scrollbarThickness))
          .then(thumbModifier))
  }
}

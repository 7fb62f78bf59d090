/*
 * Holds a scroll container's state and the helpers that work on it. The state is the position plus
 * the measured content and viewport sizes. Anchors keep a position relative to content across a
 * relayout. The functions clamp or move a position so the viewport stays inside the content,
 * always within 0..content minus viewport, floored at 0. The default latestAuthor is a fresh
 * object, so it equals no other author.
 */
package elnovia.ui.core

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import fleet.util.AtomicRef
import elnovia.StateCell

/**
 * Scroll position of a scroll container and the sizes last measured for its content and viewport
 * (null before the first measure). [latestAuthor] is who scrolled last.
 */
data class ScrollState(
  val position: DpOffset = DpOffset.Zero,
  val contentSize: DpSize? = null,
  val scrollSize: DpSize? = null,
  val latestAuthor: Any = Any(),
)

/** The axes along which a container scrolls; its content is unbounded along them. */
enum class ScrollDirection { VERTICAL, HORIZONTAL, BOTH }

/** Something the scroll position is kept relative to across a relayout. */
sealed class ScrollAnchor {
  /** The place [offset] of the item [index] of the layout [id]. */
  data class Layout(val id: Any, val index: Int, val offset: DpOffset) : ScrollAnchor()

  /** A point of content laid out at [layoutCoordinates], recorded by a user action at [userActionTimestamp]. */
  class Depth(
    val userActionTimestamp: Long,
    val point: DpOffset,
    val layoutCoordinates: AtomicRef<LayoutCoordinates?>,
  ) : ScrollAnchor()

  /** A whole scroll state to restore. */
  class ScrollState(val state: elnovia.ui.core.ScrollState) : ScrollAnchor()
}

/**
 * Requires a Layout anchor; any other anchor, or null, makes the cast throw.
 */
fun ScrollAnchor?.asLayout(): ScrollAnchor.Layout = this as ScrollAnchor.Layout

/**
 * Null for the other anchor kinds and for null.
 */
fun ScrollAnchor?.rightOrNull(): ScrollAnchor.Layout? = this as? ScrollAnchor.Layout

/** Where content hands a scroll anchor to the scroll container around it (none by default). */
val LocalScrollPreserverAnchor = compositionLocalOf<AtomicRef<ScrollAnchor?>?> { null }

/** Clamps [position] so that the viewport of [scrollSize] stays inside content of [contentSize]. */
fun clampScrollPosition(position: IntOffset, contentSize: IntSize, scrollSize: IntSize): IntOffset = IntOffset(
  position.x.coerceIn(0, (contentSize.width - scrollSize.width).coerceAtLeast(0)),
  position.y.coerceIn(0, (contentSize.height - scrollSize.height).coerceAtLeast(0)),
)

/**
 * Moves the position in [cell] by ([dx], [dy]), clamped to the measured sizes, and returns the
 * move actually made (zero at the edges or before the first measure).
 */
fun scrollByDelta(cell: StateCell<ScrollState>, dx: Dp, dy: Dp): DpOffset {
  // Set inside update so the caller learns the clamped move. It stays zero when the sizes are
  // missing.
  var applied = DpOffset.Zero
  cell.update { state ->
    val content = state.contentSize
    val scroll = state.scrollSize
    // Before the first measure there is nothing to clamp against, so the position is left as it
    // is.
    if (content == null || scroll == null) return@update state
    // Position 90, dx 30, content 300 and viewport 200: x is clamped to 100, and the applied move
    // is 10.
    val x = (state.position.x + dx).coerceIn(0.dp, (content.width - scroll.width).coerceAtLeast(0.dp))
    val y = (state.position.y + dy).coerceIn(0.dp, (content.height - scroll.height).coerceAtLeast(0.dp))
    applied = DpOffset(x - state.position.x, y - state.position.y)
    // Returning the same state when nothing moved leaves the cell's value unchanged.
    if (applied == DpOffset.Zero) state else state.copy(position = DpOffset(x, y))
  }
  return applied
}

/**
 * Typed Nothing, so a call can stand wherever any value is expected.
 */
fun alwaysError(message: String): Nothing = throw IllegalStateException(message)


/** [offset] in pixels. */
internal fun Density.toOffset(offset: DpOffset): Offset = Offset(offset.x.toPx(), offset.y.toPx())

/** This pixel offset in dp at the density in context. */
context(density: Density)
/**
 * Takes the density from the context parameter instead of a receiver, so it can be called on an
 * Offset directly.
 */
internal fun Offset.toDpOffset(): DpOffset = with(density) { DpOffset(x.toDp(), y.toDp()) }

/**
 * Private, so only placeIdx can build these keys, and a key equals only another key with the same
 * index.
 */
private data class PlaceIndex(val index: Int)

/** The key under which a layout's [idx]th placement is found in `NodeWithOverlays.alignmentLines`. */
fun placeIdx(idx: Int): Any = PlaceIndex(idx)

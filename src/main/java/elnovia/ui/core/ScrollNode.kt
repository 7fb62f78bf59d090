/*
 * Brings part of a target into view inside the scroll container around it. scrollTo tries the
 * request at once. If the container, the coordinates or the measured sizes are not ready, it parks
 * the request in a weak-keyed map under the target node, replacing any earlier one. A container
 * calls applyWaitingScrolls to retry the requests whose nearest ScrollNode is itself. applyScroll
 * computes a delta per axis, clamps the new position to the content and writes it to the
 * container's state.
 */
package elnovia.ui.core

import andel.editor.EditorScrollKind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ScrollTarget
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.readNonReactive
import java.util.WeakHashMap

/**
 * The node of a scroll container's viewport; content laid out in the container is below it, so an
 * ancestor walk from a target finds its container and [scrollState].
 */
open class ScrollNode(size: IntSize, id: RenderId, val scrollState: StateCell<ScrollState>) : LayoutNode(size, id)

/** The nearest [ScrollNode] among [node] and its ancestors. */
internal tailrec fun scrollNodeOf(node: LayoutNode?): ScrollNode? =
  if (node == null || node is ScrollNode) node else scrollNodeOf(node.parent)

/** The new start of a viewport of [viewport] length so that [start]..[end] (viewport coordinates) shows. */
private fun scrollAxis(kind: EditorScrollKind, start: Dp, end: Dp, viewport: Dp): Dp = when (kind) {
  /**
   * The result is added to the current position. None never scrolls. Smallest moves as little as
   * needed: with a viewport of 100, the range 120..150 gives 50, which brings it to 70..100. A
   * range starting at -20 gives -20. A range longer than the viewport is aligned to its start.
   */
  EditorScrollKind.None -> 0.dp
  EditorScrollKind.Smallest -> when {
    start < 0.dp || end - start > viewport -> start
    end > viewport -> end - viewport
    else -> 0.dp
  }
}

/** Scroll requests that could not be applied yet, the latest by target node; their containers retry them after each layout. */
private val waitingScrolls = WeakHashMap<LayoutNode, (LayoutNode) -> Boolean>()

/** Applies the waiting requests of the targets in this container that can be applied now. */
internal fun ScrollNode.applyWaitingScrolls() {
  // filter copies the matching entries first, so removing from the map inside the loop is allowed.
  // Requests that still fail stay for the next layout, and the weak keys let entries of
  // unreferenced nodes be collected.
  for ((node, request) in waitingScrolls.entries.filter { scrollNodeOf(it.key) === this }) {
    if (request(node)) waitingScrolls.remove(node)
  }
}

/**
 * Scrolls the container around [target] so that [boundary] (in the target's coordinates) shows, each
 * axis as its kind says, records [author] as the latest scroll author and calls [onApplied]. Nothing
 * happens when [expectedAuthor] is given and another author scrolled last. A request made before the
 * target is laid out in a container, or before the container is positioned, is kept and applied then.
 */
@Suppress("UNUSED_PARAMETER")
fun ElnoviaContext.scrollTo(
  target: ScrollTarget,
  density: Density,
  boundary: DpRect,
  xKind: EditorScrollKind,
  yKind: EditorScrollKind,
  animate: Boolean,
  timestamp: Long,
  author: Any?,
  expectedAuthor: Any?,
  onApplied: () -> Unit,
) {
  val targetNode = target.layoutRef.node ?: return
  val request = { node: LayoutNode -> applyScroll(node, density, boundary, xKind, yKind, author, expectedAuthor, onApplied) }
  // A success also drops any request that an earlier call left waiting for the same node.
  if (request(targetNode)) waitingScrolls.remove(targetNode) else waitingScrolls[targetNode] = request
}

/** Applies a [scrollTo] request for [targetNode]: false while its container, coordinates or sizes are not there yet. */
private fun applyScroll(
  targetNode: LayoutNode,
  density: Density,
  boundary: DpRect,
  xKind: EditorScrollKind,
  yKind: EditorScrollKind,
  author: Any?,
  expectedAuthor: Any?,
  onApplied: () -> Unit,
): Boolean {
  // Returning false keeps the request waiting. Returning true removes it, and that includes the
  // early return for another author.
  val scrollNode = scrollNodeOf(targetNode) ?: return false
  val state = scrollNode.scrollState.readNonReactive()
  // Another author scrolled last, so the request is dropped without scrolling and onApplied is not
  // called.
  if (expectedAuthor != null && state.latestAuthor != expectedAuthor) return true
  val viewportCoordinates = scrollNode.coordinates ?: return false
  val targetCoordinates = targetNode.coordinates ?: return false
  if (!viewportCoordinates.isAttached || !targetCoordinates.isAttached) return false
  val contentSize = state.contentSize ?: return false
  val scrollSize = state.scrollSize ?: return false
  with(density) {
    val topLeft = viewportCoordinates.localPositionOf(targetCoordinates, Offset(boundary.left.toPx(), boundary.top.toPx()))
    val bottomRight = viewportCoordinates.localPositionOf(targetCoordinates, Offset(boundary.right.toPx(), boundary.bottom.toPx()))
    val dx = scrollAxis(xKind, topLeft.x.toDp(), bottomRight.x.toDp(), scrollSize.width)
    val dy = scrollAxis(yKind, topLeft.y.toDp(), bottomRight.y.toDp(), scrollSize.height)
    // Clamped to 0..content minus viewport, floored at 0 when the content is smaller: content 500
    // and viewport 200 allow 0..300.
    val position = DpOffset(
      (state.position.x + dx).coerceIn(0.dp, (contentSize.width - scrollSize.width).coerceAtLeast(0.dp)),
      (state.position.y + dy).coerceIn(0.dp, (contentSize.height - scrollSize.height).coerceAtLeast(0.dp)),
    )
    // A null author keeps the previous one, so later expectedAuthor checks still match that
    // author.
    scrollNode.scrollState.update { it.copy(position = position, latestAuthor = author ?: it.latestAuthor) }
  }
  onApplied()
  return true
}

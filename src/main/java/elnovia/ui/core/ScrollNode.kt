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

/**
 * The node of a scroll container's viewport; content laid out in the container is below it, so an
 * ancestor walk from a target finds its container and [scrollState].
 */
open class ScrollNode(size: IntSize, id: RenderId, val scrollState: StateCell<ScrollState>) : LayoutNode(size, id)

/** The nearest [ScrollNode] among [node] and its ancestors. */
internal tailrec fun scrollNodeOf(node: LayoutNode?): ScrollNode? =
  if (node == null || node is ScrollNode) node as ScrollNode? else scrollNodeOf(node.parent)

/** The new start of a viewport of [viewport] length so that [start]..[end] (viewport coordinates) shows. */
private fun scrollAxis(kind: EditorScrollKind, start: Dp, end: Dp, viewport: Dp): Dp = when (kind) {
  EditorScrollKind.None -> 0.dp
  EditorScrollKind.Smallest -> when {
    start < 0.dp || end - start > viewport -> start
    end > viewport -> end - viewport
    else -> 0.dp
  }
}

/**
 * Scrolls the container around [target] so that [boundary] (in the target's coordinates) shows, each
 * axis as its kind says, and records [author] as the latest scroll author. Nothing happens when the
 * target is in no scroll container, or when [expectedAuthor] is given and another author scrolled last.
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
  val scrollNode = scrollNodeOf(targetNode) ?: return
  val state = scrollNode.scrollState.readNonReactive()
  if (expectedAuthor != null && state.latestAuthor != expectedAuthor) return
  val viewportCoordinates = scrollNode.coordinates ?: return
  val targetCoordinates = targetNode.coordinates ?: return
  if (!viewportCoordinates.isAttached || !targetCoordinates.isAttached) return
  val contentSize = state.contentSize ?: return
  val scrollSize = state.scrollSize ?: return
  with(density) {
    val topLeft = viewportCoordinates.localPositionOf(targetCoordinates, Offset(boundary.left.toPx(), boundary.top.toPx()))
    val bottomRight = viewportCoordinates.localPositionOf(targetCoordinates, Offset(boundary.right.toPx(), boundary.bottom.toPx()))
    val dx = scrollAxis(xKind, topLeft.x.toDp(), bottomRight.x.toDp(), scrollSize.width)
    val dy = scrollAxis(yKind, topLeft.y.toDp(), bottomRight.y.toDp(), scrollSize.height)
    val position = DpOffset(
      (state.position.x + dx).coerceIn(0.dp, (contentSize.width - scrollSize.width).coerceAtLeast(0.dp)),
      (state.position.y + dy).coerceIn(0.dp, (contentSize.height - scrollSize.height).coerceAtLeast(0.dp)),
    )
    scrollNode.scrollState.update { it.copy(position = position, latestAuthor = author ?: it.latestAuthor) }
  }
  onApplied()
}

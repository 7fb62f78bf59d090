/*
 * Realizes the wrapped layout for a viewport, then runs a block through context.lambda that
 * consumes the pending scroll anchor and turns it into a scroll-state update. The pending anchor
 * is read from anchorRef and cleared, while oldAnchorRef supplies a previous offset for Layout
 * anchors. A ScrollState anchor replaces the state outright.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntRect
import fleet.util.AtomicRef
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.lambda

internal class ScrollAnchorRealizer(
  val layoutThunk: LayoutThunk,
  val oldAnchorRef: AtomicRef<ScrollAnchor?>,
  val anchorRef: AtomicRef<ScrollAnchor?>,
  val scrollState: StateCell<ScrollState>,
) : (ElnoviaContext, IntRect) -> NodeWithOverlays {
  override fun invoke(context: ElnoviaContext, viewport: IntRect): NodeWithOverlays {
    val node = context.realizeThunk(layoutThunk, viewport)
    context.lambda(true) {
      val oldAnchor = oldAnchorRef.value.rightOrNull()
      val newAnchor = anchorRef.value
      // Cleared before handling so the same anchor is not applied again on a later realization.
      anchorRef.value = null
      if (newAnchor != null) {
        when (newAnchor) {
          is ScrollAnchor.Layout -> {
            if (newAnchor.id == oldAnchor?.id) return@lambda
            val offset = node.alignmentLines[placeIdx(newAnchor.index)]
            val oldOffset = if (oldAnchor?.id == newAnchor.id) {
              oldAnchor.asLayout().offset
            }
            else {
              DpOffset.Zero
            }
            if (offset == null) {
              alwaysError("attempted anchoring to non-existing offset")
            }
            read(scrollState).let {
              // On the first Layout anchor the position is set from the offset difference and a
              // restored flag is stored; later anchors shift the current position by that
              // difference, e.g. an offset of (0, 40) against zero adds 40dp to y.
              if (!scrollState.containsKey(Field("scroll-seek-restored"))) {
                put(scrollState, it.copy(newAnchor.offset - oldOffset))
                put(scrollState, Field("scroll-seek-restored"), true)
              }
              else {
                put(scrollState, it.copy(
                  position = DpOffset(
                    it.position.x + (newAnchor.offset.x - oldOffset.x),
                    it.position.y + (newAnchor.offset.y - oldOffset.y),
                  )
                ))
              }
            }
          }

          is ScrollAnchor.Depth -> {
            TODO()
          }

          is ScrollAnchor.ScrollState -> {
            put(scrollState, newAnchor.state)
          }
        }
      }
    }

    return node
  }

}

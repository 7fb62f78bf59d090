/*
 * Lays out the wrapped builder under the constraints, then returns a thunk with this id and the
 * inner width and height whose realize step is a ScrollAnchorRealizer, so pending scroll anchors
 * are handled at realization.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.Constraints
import fleet.util.AtomicRef
import elnovia.ElnoviaContext
import elnovia.StateCell

internal class ScrollAnchorThunkBuilder(
  val layoutBuilder: LayoutBuilder,
  val id: RenderId,
  val oldAnchorRef: AtomicRef<ScrollAnchor?>,
  val anchorRef: AtomicRef<ScrollAnchor?>,
  val scrollState: StateCell<ScrollState>,
) : (ElnoviaContext, Constraints) -> LayoutThunk {
  override fun invoke(context: ElnoviaContext, constraints: Constraints): LayoutThunk {
    val layoutThunk = context.performLayout(layoutBuilder, constraints)
    return context.LayoutThunk(
      id,
      layoutThunk.width,
      layoutThunk.height,
      constraints,
      realize = ScrollAnchorRealizer(layoutThunk, oldAnchorRef, anchorRef, scrollState),
    )
  }
}

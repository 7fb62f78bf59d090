/*
 * Builds a new ScrollNodeRenderer on every call from the stored scroll size, container id and
 * constrained scroll-state cell.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.IntSize
import elnovia.StateCell

internal class ScrollNodeFactory(
  val scrollSize: IntSize,
  val scrollContainerId: RenderId,
  val constrainedScrollStateModel: StateCell<ScrollState>,
) : (() -> ScrollNodeRenderer) {

  override fun invoke(): ScrollNodeRenderer {
    return ScrollNodeRenderer(scrollSize, scrollContainerId, constrainedScrollStateModel)
  }

}

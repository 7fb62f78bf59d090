package elnovia.ui.core

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell

internal class ScrollFadeModelReader(
  val self: ElnoviaContext,
  val scrollStateModel: StateCell<ScrollState>,
) : (ClosureContext) -> ScrollState {
  /**
   * Reads through the captured outer context, not the closure context passed in.
   */
  override fun invoke(context: ClosureContext): ScrollState {
    return self.read(scrollStateModel)
  }
}

/*
 * Reads the scroll state through the captured outer context, ignoring the closure context it is
 * called with.
 */
package elnovia.ui.core

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell

internal class ScrollFadeModelReader(
  val outerContext: ElnoviaContext,
  val scrollStateModel: StateCell<ScrollState>,
) : (ClosureContext) -> ScrollState {
  override fun invoke(context: ClosureContext): ScrollState {
    return outerContext.read(scrollStateModel)
  }
}

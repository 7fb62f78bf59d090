/*
 * Forwards focus events from the right half of a split button into a shared StateCell, using
 * SplitButtonRightFocusUpdate to compute the new value.
 */
package fleet.compose.theme.components

import androidx.compose.ui.focus.FocusState
import elnovia.ClosureContext
import elnovia.StateCell

internal class SplitButtonRightFocusChanged(
  private val rightButtonHasFocus: StateCell<Boolean>
) : ((ClosureContext, FocusState) -> Unit) {
  override operator fun invoke(context: ClosureContext, focusState: FocusState) {
    rightButtonHasFocus.update(SplitButtonRightFocusUpdate(focusState = focusState))
  }
}

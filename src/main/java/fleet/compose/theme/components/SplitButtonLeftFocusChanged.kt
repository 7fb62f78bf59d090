/*
 * Forwards focus events from the left half of a split button into a shared StateCell, using
 * SplitButtonLeftFocusUpdate to compute the new value.
 */
package fleet.compose.theme.components

import androidx.compose.ui.focus.FocusState
import elnovia.ClosureContext
import elnovia.StateCell

internal class SplitButtonLeftFocusChanged(
  private val leftButtonHasFocus: StateCell<Boolean>
) : ((ClosureContext, FocusState) -> Unit) {
  override operator fun invoke(context: ClosureContext, focusState: FocusState) {
    leftButtonHasFocus.update(SplitButtonLeftFocusUpdate(focusState = focusState))
  }
}

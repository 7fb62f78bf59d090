/*
 * Replaces the left-focus flag with hasFocus, which also counts focus held by a child.
 */
package fleet.compose.theme.components

import androidx.compose.ui.focus.FocusState

internal class SplitButtonLeftFocusUpdate(private val focusState: FocusState) :
  (Boolean) -> Boolean {
  override operator fun invoke(previous: Boolean): Boolean = focusState.hasFocus
}

/*
 * Replaces the right-focus flag with isFocused, which is true only for the button itself, not for
 * a child.
 */
package fleet.compose.theme.components

import androidx.compose.ui.focus.FocusState

internal class SplitButtonRightFocusUpdate(private val focusState: FocusState) : (Boolean) -> Boolean {
  override operator fun invoke(previous: Boolean): Boolean = focusState.isFocused
}

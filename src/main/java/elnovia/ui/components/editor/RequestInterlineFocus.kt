package elnovia.ui.components.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState

/**
 * Class-backed callable that requests focus on the interline's
 * [FocusRequester] unless it already holds focus.
 */
internal class RequestInterlineFocus(
    private val interlineFocusRequester: FocusRequester,
    private val focusState: MutableState<FocusState?>,
) : () -> Unit {
    override fun invoke() {
        // A null state, meaning no focus change has been recorded yet, counts as unfocused, so
        // focus is requested.
        if (focusState.value?.hasFocus != true) {
            interlineFocusRequester.requestFocus()
        }
    }
}

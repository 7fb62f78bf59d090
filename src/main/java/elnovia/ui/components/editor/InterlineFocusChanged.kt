package elnovia.ui.components.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import elnovia.ClosureContext

/**
 * Class-backed focus-changed handler that stores the latest [FocusState]
 * of the interline in `focusState`.
 */
internal class InterlineFocusChanged(
    private val focusState: MutableState<FocusState?>,
) : (ClosureContext, FocusState) -> Unit {
    /**
     * Each call replaces the previous value, and RequestInterlineFocus reads it to skip redundant
     * requests.
     */
    override fun invoke(context: ClosureContext, state: FocusState) {
        focusState.value = state
    }
}

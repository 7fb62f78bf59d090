/*
 * Closure that reads the inner editor's current focus state on each call, yielding null while that
 * state is absent.
 */
package elnovia.ui.components.editor

import androidx.compose.ui.focus.FocusState
import elnovia.ClosureContext
import elnovia.ui.components.FocusTargetScope

internal class EditorViewportFocusState(private val innerEditor: FocusTargetScope) : (ClosureContext) -> FocusState? {

    override fun invoke(context: ClosureContext): FocusState? = innerEditor.focusState
}

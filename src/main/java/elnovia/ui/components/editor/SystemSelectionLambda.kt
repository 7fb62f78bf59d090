package elnovia.ui.components.editor

import kotlin.Unit
import kotlin.jvm.functions.Function1
import elnovia.ElnoviaContext
import elnovia.ui.components.FocusTargetScope

// Updates the system selection while the editor is focused.
internal class SystemSelectionLambda(
    private val focusTargetScope: FocusTargetScope,
    private val editorData: EditorData
) : Function1<ElnoviaContext, Unit> {
    override fun invoke(context: ElnoviaContext) {
        // A null focus state counts as unfocused, leaving the system selection untouched.
        if (focusTargetScope.focusState?.isFocused == true) {
        updateSystemSelection(context, editorData)
        }

    }
}

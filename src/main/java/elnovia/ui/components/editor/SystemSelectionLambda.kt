/*
 * A composable step that pushes the editor's data as the system selection, but only while its
 * focus target is focused.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.ui.components.FocusTargetScope

// Updates the system selection while the editor is focused.
internal class SystemSelectionLambda(
    private val focusTargetScope: FocusTargetScope,
    private val editorData: EditorData
) : @Composable (ElnoviaContext) -> Unit {
    @Composable override fun invoke(context: ElnoviaContext) {
        // A null focusState counts as unfocused, so no update happens.
        if (focusTargetScope.focusState?.isFocused == true) {
        context.updateSystemSelection(editorData)
        }

    }
}

/*
 * Focus-data callback that publishes the editor model and current viewport into the focus context
 * only while focused; a null focus state counts as unfocused.
 */
package elnovia.ui.components.editor

import fleet.compose.foundation.FocusDataContext

import elnovia.Storage
import elnovia.model.CommonDataKeys
import elnovia.ui.components.FocusTargetScope

internal class FocusDataProvider(val focusTargetScope: FocusTargetScope, val editorModel: EditorModel, val viewportRef: Storage<EditorViewport>) : (FocusDataContext) -> Unit {
    override fun invoke(focusDataContext: FocusDataContext) {
        // Expose editor model and viewport while focused
        if (focusTargetScope.focusState?.isFocused ?: false) {
            focusDataContext.put(CommonDataKeys.editorModel, editorModel)
            // The viewport is read at call time and must be non-null.
            focusDataContext.put(CommonDataKeys.editorViewport, viewportRef.value!!)
        }
    }
}

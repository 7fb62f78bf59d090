/*
 * Reacts to the pointer leaving the editor by clearing the editor-hover flag. The hover data is
 * reset only when no popup is hovered.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import elnovia.StateCell

class EditorExitHandler(
    private val editorHoverState: MutableState<Boolean>,
    private val hoveredPopupKeysState: State<Set<String>>,
    private val hoverDataState: StateCell<EditorHoverData?>,
    private val editorDataRef: State<EditorData>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        editorHoverState.value = false
        // While the pointer is over a hover popup, the hover data is kept so that the popup's
        // content stays available.
        if (hoveredPopupKeysState.value.isEmpty()) {
            hoveredEditor(hoverDataState, editorDataRef, null, null, null)
        }
    }
}

/*
 * Tracks which popups are hovered and clears the shared hover data once nothing is hovered. Each
 * call adds or removes this popup's key from the set.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.MutableState
import elnovia.StateCell

internal class PopupHoverHandler(
    private val hoveredPopupKeysState: MutableState<Set<String>>,
    private val popup: EditorPopup,
    private val editorHoverState: MutableState<Boolean>,
    private val hoverDataState: StateCell<EditorHoverData?>,
) : (Boolean) -> Unit {

    override fun invoke(isHovered: Boolean) {
        if (isHovered) {
            hoveredPopupKeysState.value += popup.key
        } else {
            hoveredPopupKeysState.value -= popup.key
        }
        // Clearing needs both an empty popup set and the editor itself not hovered.
        if (hoveredPopupKeysState.value.isEmpty() && !editorHoverState.value) {
            hoverDataState.update(ClearHoverData)
        }
    }
}

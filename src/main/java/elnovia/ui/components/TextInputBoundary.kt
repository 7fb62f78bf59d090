/*
 * Wraps the text input's decoration in a Box so that the Box's minimum size constraints reach the
 * decorated input. The instance is itself a composable function of ElnoviaContext. It stores every
 * text-input parameter and forwards them unchanged to TextInputDecoration. That decoration is then
 * invoked with the Box's BoxScope as its receiver.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState


import elnovia.ElnoviaContext
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.events.HandlerScope

// Boundary content of the text input: a Box propagating min constraints to the decorated input.
internal class TextInputBoundary(
    private val onCancel: ((HandlerScope, String) -> Unit)?,
    private val wrappedEditorModel: EditorModel,
    private val onConfirm: ((HandlerScope, String) -> Unit)?,
    private val focusRequester: FocusRequester,
    private val style: TextInputStyle,
    private val stateColors: TextInputStateColors,
    private val minHeightLines: Int,
    private val maxHeightLines: Int,
    private val editorModel: EditorModel,
    private val editorData: EditorData,
    private val prefixBuilder: (@Composable (ElnoviaContext) -> Unit)?,
    private val suffixBuilder: (@Composable (ElnoviaContext) -> Unit)?,
    private val prefixAlignment: Alignment.Vertical,
    private val themedEditorData: EditorData,
    private val placeholderBuilder: (@Composable (ElnoviaContext, TextInputStateColors) -> Unit)?,
    private val suffixAlignment: Alignment.Vertical,
    private val currentEnabled: State<Boolean>,
    private val focusState: MutableState<FocusState?>,
    private val decorationBox: FocusTargetScope,
) : @Composable (ElnoviaContext) -> Unit {

    /**
     * Each composition of this call builds a new TextInputDecoration and forwards all nineteen
     * fields by name. Adding a parameter therefore means declaring it in both classes and adding
     * it to this forwarding list.
     */
    @Composable override fun invoke(boundary: ElnoviaContext) {
        // With propagateMinConstraints, the Box measures its children using its own incoming
        // minimum width and height. The decoration's sizeIn and heightIn bounds are applied within
        // those constraints. Passing this BoxScope on lets the decoration's blocking overlay use
        // matchParentSize.
        Box(
            propagateMinConstraints = true,
            content = { TextInputDecoration(
                onCancel = onCancel,
                onConfirm = onConfirm,
                wrappedEditorModel = wrappedEditorModel,
                focusRequester = focusRequester,
                style = style,
                stateColors = stateColors,
                minHeightLines = minHeightLines,
                maxHeightLines = maxHeightLines,
                editorModel = editorModel,
                editorData = editorData,
                prefixBuilder = prefixBuilder,
                suffixBuilder = suffixBuilder,
                prefixAlignment = prefixAlignment,
                themedEditorData = themedEditorData,
                placeholderBuilder = placeholderBuilder,
                suffixAlignment = suffixAlignment,
                currentEnabled = currentEnabled,
                focusState = focusState,
                decorationBox = decorationBox,
            )(this) },
        )
    }
}

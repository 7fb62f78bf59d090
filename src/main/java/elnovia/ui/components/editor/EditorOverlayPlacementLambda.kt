/*
 * Places an editor overlay and first refreshes the input-method focus data while the editor is
 * focused. An explicit input method handler is used if given. Otherwise writable editors use
 * DefaultInputMethodHandler and read-only editors get none. The handler's result is stored in a
 * single data node under inputMethodFocusNode, and then placementBlock positions the overlay.
 */
package elnovia.ui.components.editor

import androidx.compose.ui.unit.toRect
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.DebugLocation
import elnovia.ui.core.FocusNode
import elnovia.ui.core.OverlayData
import elnovia.ui.core.PlacementContext

internal class EditorOverlayPlacementLambda(
    private val overrideInputMethodHandler: InputMethodHandler?,
    private val editorModel: EditorModel,
    private val focusTargetScope: FocusTargetScope,
    private val inputMethodFocusNode: FocusNode.Transparent,
    private val overlayData: OverlayData,
    private val placementBlock: (PlacementContext, OverlayData) -> Unit,
    private val editorId: EditorID,
    private val editorData: EditorData,
    private val editorViewport: EditorViewport,
) : Function1<PlacementContext, Unit> {
    override fun invoke(placementContext: PlacementContext) {
        val inputMethodHandler =
            overrideInputMethodHandler
                ?: if (editorModel.editor.writable) {
                    DefaultInputMethodHandler
                } else {
                    null
                }
        if (inputMethodHandler != null) {
            // A null focus state counts as unfocused, so the node keeps its previous children
            // untouched.
            val focusState = focusTargetScope.focusState
            if (focusState?.isFocused == true) {
                // Cleared first so each focused placement leaves exactly one data node instead of
                // piling up nodes across passes.
                inputMethodFocusNode.clearChildren()
                val focusData =
                    inputMethodHandler.invoke(
                        placementContext,
                        editorId,
                        editorData,
                        editorModel,
                        inputMethodFocusNode,
                        editorViewport,
                        placementContext.run { overlayData.anchorBounds.toRect().toDpRect() },
                    )
                inputMethodFocusNode.addChild(
                    FocusNode.Data(
                        inputMethodFocusNode,
                        DebugLocation(EditorOverlayDebugLambda),
                        null,
                    ).also { node ->
                        node.data = focusData
                    },
                )
            }
        }
        // Runs whether or not the input-method data was updated.
        placementBlock(placementContext, overlayData)
    }
}

/*
 * Lays out the editor's overlay layer. It may add the system-selection update, it makes sure the
 * main overlay host has an editor overlay, and it adds one editor overlay per popup, each placed
 * by a PopupPlacementLambda. If no popup targets MainOverlayHost, an overlay with the empty
 * EditorOverlayLambda placement is added so that host still gets one. Every overlay gets the same
 * input handler, model, focus scope and node, editor id, data and viewport. The size given at
 * construction is returned.
 */
package elnovia.ui.components.editor

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import elnovia.lambda
import elnovia.scope
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LayoutContext
import elnovia.ui.core.MainOverlayHost

// Layout of the editor's overlays: system selection, the main overlay host and one overlay per popup.
internal class EditorPopupsLayoutLambda(
    private val editorData: EditorData,
    private val popupLayouters: List<Pair<EditorPopup, LayoutBuilder>>,
    private val inputMethodHandler: InputMethodHandler?,
    private val editorModel: EditorModel,
    private val focusTargetScope: FocusTargetScope,
    private val inputMethodFocusNode: FocusNode.Transparent,
    private val editorId: EditorID,
    private val editorViewport: EditorViewport,
    private val size: IntSize,
    private val effectiveLineHeight: Dp
) : Function2<LayoutContext, Constraints, IntSize> {
    override fun invoke(scopeContext: LayoutContext, constraints: Constraints): IntSize {
        // Comparing with true makes a missing HiddenCaretsKey count as not hidden, so the system
        // selection step still runs.
        if (editorData.meta[HiddenCaretsKey] != true) {
                    with(scopeContext) {
                        lambda {
                        SystemSelectionLambda(focusTargetScope, editorData)(this)
                        }
                    }
        }

                // This checks every popup's host key, so a single popup aimed at MainOverlayHost
                // is enough to skip the placeholder overlay below.
                val noMainEditorOverlay = popupLayouters.none { (popup, _) -> popup.overlayHostKey == MainOverlayHost }
                if (noMainEditorOverlay) {
                    scopeContext. editorOverlay(
                        MainOverlayHost,
                        inputMethodHandler,
                        editorModel,
                        focusTargetScope,
                        inputMethodFocusNode,
                        editorId,
                        editorData,
                        editorViewport,
                        EditorOverlayLambda
                    )
                }
                
                popupLayouters.forEach { (popup, popupLayoutBuilder) ->
                    with(scopeContext) {
                    // Each popup's overlay is built inside a scope keyed by popup.key. Its
                    // placement lambda carries that popup's own layout builder.
                    scope(popup.key) {
                    editorOverlay(
                        popup.overlayHostKey,
                        inputMethodHandler,
                        editorModel,
                        focusTargetScope,
                        inputMethodFocusNode,
                        editorId,
                        editorData,
                        editorViewport,
                        PopupPlacementLambda(popup, editorViewport, effectiveLineHeight, editorData, popupLayoutBuilder)
                    )
                    }
                }
                }

                return size
    }
}

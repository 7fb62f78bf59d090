/*
 * Builds the composable body of the editor's Box as a stack of layers: a layout holding the low
 * z-index widgets with the interline and postline widgets, then backgrounds, text content, high
 * z-index widgets, inlays, carets, popups and, for an empty document, a placeholder. The returned
 * lambda captures every parameter, so each run of it re-partitions the viewport widgets and
 * rebuilds the layout lambdas from those captured values. Carets read the editorDataRef and
 * viewportState holders, while the other layers use the editorData and editorViewport values
 * passed in.
 */
package elnovia.ui.components.editor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import fleet.compose.foundation.culling.layout.CullingLayoutMeasureScope

import elnovia.ElnoviaContext
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.layout

internal fun ElnoviaContext.EditorBoxContent(
    editorViewport: EditorViewport,
    editorData: EditorData,
    interlinesWithLayouts: List<Pair<InterlineWidget, LayoutBuilder>>,
    postlinesWithLayouts: List<Pair<PostlineWidget, LayoutBuilder>>,
    effectiveLineHeight: Dp,
    width: Int,
    size: IntSize,
    monospacedFontMetrics: MonospacedFontMetrics,
    cullingLayoutScope: CullingLayoutMeasureScope,
    editorDataRef: State<EditorData>,
    editorId: EditorID,
    focusTargetScope: FocusTargetScope,
    viewportState: State<EditorViewport>,
    popupLayouters: List<Pair<EditorPopup, LayoutBuilder>>,
    overrideInputMethodHandler: InputMethodHandler?,
    editorModel: EditorModel,
    inputMethodFocusNode: FocusNode.Transparent,
): @Composable BoxScope.() -> Unit {
    // Box draws later children over earlier ones, so the calls below run from the bottom layer up.
    return {
        // Widgets with a non-positive z-index go below the editor content, the rest above it
        val (below, above) = editorViewport.widgets.sortedBy { it.widgetType.zIndex }
            .partition { it.widgetType.zIndex <= 0 }
        // sortedBy is stable, so widgets with equal zIndex keep viewport order; zIndex values 2,
        // -1, 0 give below ordered -1 then 0, and above holding only the 2 widget.
        val widgetsBelowEditor = below.map { it.node to it.overlays }
        val widgetsAboveEditor = above.map { it.node to it.overlays }

        // The first layer gets the low z-index widgets together with the interline and postline
        // layouts, placing them under the backgrounds and text.
        layout(EditorLayoutLambda(editorData, widgetsBelowEditor, interlinesWithLayouts, width, size, postlinesWithLayouts, effectiveLineHeight))
        // The width is converted from pixels to Dp through the culling scope.
        EditorBackgrounds(
            editorData = editorData,
            viewport = editorViewport,
            fontMetrics = monospacedFontMetrics,
            constraints = cullingLayoutScope.toDp(size.width),
            modifier = Modifier.matchParentSize()
        )
        EditorContent(
            editorData = editorData,
            viewport = editorViewport,
            metrics = monospacedFontMetrics,
            size = size,
            modifier = Modifier.matchParentSize()
        )
        layout(AboveWidgetsLayoutLambda(widgetsAboveEditor, size))
        layout(InlaysLayoutLambda(editorViewport, size))
        // Carets are skipped only when HiddenCaretsKey is exactly true; a missing key or false
        // still shows them.
        if (editorData.meta[HiddenCaretsKey] != true) {
            EditorCarets(editorDataRef,
                editorId,
                focusTargetScope.focusState,
                viewportState,
                monospacedFontMetrics,
                modifier = Modifier.matchParentSize())
        }
        // The popup lambda is created inside the layout block, so it is rebuilt on each run of
        // that block and then applied to this scope and the block's argument.
        layout {
            EditorPopupsLayoutLambda(editorData, popupLayouters, overrideInputMethodHandler, editorModel, focusTargetScope, inputMethodFocusNode, editorId, editorViewport, size, effectiveLineHeight)(this, it)
        }
        // The placeholder appears only for zero-length text, inset by the editor's left and right
        // padding widths, each falling back to 0.dp when unset.
        if (editorData.text.charCount == 0L) {
            Box(
                modifier = Modifier.matchParentSize().absolutePadding(
                    left = editorData.meta[EditorLeftPaddingWidth] ?: 0.dp,
                    right = editorData.meta[EditorRightPaddingWidth] ?: 0.dp
                ),
                propagateMinConstraints = true
            ) {
                EmptyStateLambda(editorData)(this)
            }
        }
    }
}

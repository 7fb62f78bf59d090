/*
 * Places one editor popup for its overlay's anchor data by calling placePopup with the editor's
 * viewport, line height, meta and the popup's own layout builder.
 */
package elnovia.ui.components.editor

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.OverlayData
import elnovia.ui.core.PlacementContext

// Places an editor popup; the scrollbar area width falls back to 16dp.
internal class PopupPlacementLambda(
    private val popup: EditorPopup,
    private val editorViewport: EditorViewport,
    private val effectiveLineHeight: Dp,
    private val editorData: EditorData,
    private val popupLayoutBuilder: LayoutBuilder
) : Function2<PlacementContext, OverlayData, Unit> {
    override fun invoke(context: PlacementContext, overlayData: OverlayData) {
        with(context) {
                // The scrollbar area width is read from EditorVerticalScrollbarAreaWidth in meta.
                // If it is absent, 16dp is converted to pixels with the context's density.
                placePopup(
                    popup,
                    overlayData,
                    editorViewport,
                    effectiveLineHeight,
                    editorData.meta[EditorVerticalScrollbarAreaWidth] ?: 16.dp.roundToPx(),
                    editorData.meta,
                    popupLayoutBuilder
                )
            }

    }
}

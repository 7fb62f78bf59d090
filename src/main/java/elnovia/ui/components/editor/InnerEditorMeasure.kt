/*
 * Sizes a culling layout to fixed width and height and draws the editor's content for the part of
 * the viewport that can be seen. The class is itself the measure function. Its constructor
 * captures the editor model, data, font metrics and shared hover, scroll and coordinate state. On
 * each measure pass it clamps the viewport, then builds an InnerEditorScrollTargetHandler from
 * that state and runs it.
 */
package elnovia.ui.components.editor

import andel.intervals.Interval
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import fleet.compose.foundation.culling.layout.CullingLayoutMeasureScope
import fleet.compose.theme.components.ScrollTarget
import fleet.util.AtomicRef
import elnovia.StateCell
import elnovia.Storage
import elnovia.model.components.editor.MarkupData
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.boundary

/**
 * Measure block of the inner editor: lays the editor out at `width` x `height`
 * and renders its content for the visible part of the viewport.
 */
internal class InnerEditorMeasure(
    private val width: Int,
    private val height: Int,
    private val editorModel: EditorModel,
    private val hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>>,
    private val editorData: EditorData,
    private val effectiveLineHeight: Dp,
    private val approximatedCharWidth: Dp,
    private val viewportRef: Storage<EditorViewport>,
    private val coordinatesRef: AtomicRef<LayoutCoordinates?>,
    private val monospacedFontMetrics: MonospacedFontMetrics,
    private val editorDataRef: State<EditorData>,
    private val lastScrollCommandTimestamp: StateCell<Long>,
    private val hoveredPopupKeysState: MutableState<Set<String>>,
    private val editorHoverState: MutableState<Boolean>,
    private val hoverDataState: StateCell<EditorHoverData?>,
    private val coordinates: MutableState<LayoutCoordinates?>,
    private val editorId: EditorID,
    private val overrideInputMethodHandler: InputMethodHandler?,
    private val innerEditorScope: FocusTargetScope,
) : (CullingLayoutMeasureScope, Constraints) -> MeasureResult {
    /**
     * The result is the layout that cullingLayout.layout returns for the captured width and
     * height.
     */
    override fun invoke(
        cullingLayout: CullingLayoutMeasureScope,
        constraints: Constraints
    ): MeasureResult {
        // The lambda gets the visible rectangle. Taking height 1000 as an example, a viewport from
        // 900 to 1200 becomes 900 to 1000, and a top of 1100 drops to 1000, which leaves an empty
        // rectangle.
        return cullingLayout.layout(width, height) { viewportRectOriginal ->
            val size = IntSize(width, height)
            // Keep the visible rectangle within the editor's height.
            val viewportRect = viewportRectOriginal.copy(top = viewportRectOriginal.top.coerceAtMost(height), bottom = viewportRectOriginal.bottom.coerceAtMost(height))
            // Inside this block, this@boundary is passed to the handler as its first argument.
            boundary {
                ScrollTarget {
                    // A new handler is built on each pass, so it always sees the clamped
                    // viewportRect of that pass. It is then invoked with the ScrollTarget receiver
                    // (this). The size it gets is the same width and height given to layout.
                    InnerEditorScrollTargetHandler(
                        this@boundary,
                        editorData,
                        cullingLayout,
                        viewportRect,
                        effectiveLineHeight,
                        coordinatesRef,
                        monospacedFontMetrics,
                        editorDataRef,
                        lastScrollCommandTimestamp,
                        width,
                        size,
                        coordinates,
                        editorModel,
                        viewportRef,
                        editorId,
                        overrideInputMethodHandler,
                        hoveredHyperlinkIntervals,
                        approximatedCharWidth,
                        innerEditorScope,
                        hoveredPopupKeysState,
                        editorHoverState,
                        hoverDataState
                    )(this)
                }
            }
        }
    }
}

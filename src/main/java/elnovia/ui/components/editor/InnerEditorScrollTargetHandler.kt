/*
 * Builds the editor's visible viewport each time it is invoked with a ScrollTarget, and lays out
 * everything drawn inside it. It merges two kinds of extra markup into the editor's markup: text
 * being composed by an input method and hovered hyperlinks. It then collects layouts for the
 * visible lines and builds an EditorViewport from them. That viewport is written to viewportRef
 * and passed to an optional observer, the caret position preserver and the scroll command handler.
 * Only after that are the interlines, postlines, popups and the editor box laid out from it, so
 * the viewport must be built before any of its consumers run.
 */
package elnovia.ui.components.editor

import andel.intervals.Interval
import andel.intervals.Intervals
import androidx.compose.foundation.layout.Box
import elnovia.ui.withModifier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toRect
import fleet.compose.foundation.culling.layout.CullingLayoutMeasureScope
import fleet.compose.theme.components.ScrollTarget
import fleet.compose.theme.density
import fleet.util.AtomicRef
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.Storage
import elnovia.memo
import elnovia.scope
import elnovia.model.editorScheme
import elnovia.model.components.editor.MarkupData
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.FocusNode
import elnovia.ui.core.collectLayoutBuilder
import elnovia.ui.core.emitFocus
import elnovia.ui.core.testData
import elnovia.ui.core.withFocusNode

/**
 * Implements the composable function type, so an instance can be passed wherever content taking a
 * ScrollTarget is expected; all inputs are fixed at construction.
 */
internal class InnerEditorScrollTargetHandler(
  private val boundary: ElnoviaContext,
  private val editorData: EditorData,
  private val cullingLayout: CullingLayoutMeasureScope,
  private val viewportRect: IntRect,
  private val effectiveLineHeight: Dp,
  private val coordinatesRef: AtomicRef<LayoutCoordinates?>,
  private val monospacedFontMetrics: MonospacedFontMetrics,
  private val editorDataRef: State<EditorData>,
  private val lastScrollCommandTimestamp: StateCell<Long>,
  private val width: Int,
  private val size: IntSize,
  private val coordinates: MutableState<LayoutCoordinates?>,
  private val editorModel: EditorModel,
  private val viewportRef: Storage<EditorViewport>,
  private val editorId: EditorID,
  private val overrideInputMethodHandler: InputMethodHandler?,
  private val hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>>,
  private val approximatedCharWidth: Dp,
  private val focusTargetScope: FocusTargetScope,
  private val hoveredPopupKeysState: MutableState<Set<String>>,
  private val editorHoverState: MutableState<Boolean>,
  private val hoverDataState: StateCell<EditorHoverData?>
) : @Composable (ScrollTarget) -> Unit {
  @Composable override fun invoke(scrollTarget: ScrollTarget) {
    // The two transparent focus nodes are emitted first so that the line-layout collection and the
    // interline layout below can each run under one of them via withFocusNode.
    val transparentInterlinesNode: FocusNode.Transparent =
      boundary.emitFocus(TransparentInterlinesNode)

    val transparentInlaysNode: FocusNode.Transparent =
      boundary.emitFocus(TransparentInlaysNode)

    // Text being composed by an input method is highlighted together with hovered hyperlinks.
    val additionalIntervals = buildList {
      editorModel.editor.composableTextRange?.let { composableRange ->
        add(Interval(-1L, composableRange, false, false, editorScheme.composableText))
      }
      addAll(boundary.read(hoveredHyperlinkIntervals))
    }
    // newEditorData differs from editorData only in carrying the merged markup; some consumers
    // below receive the plain editorData instead.
    val markup = editorData.markup.plus(Intervals.fromIntervals(additionalIntervals))
    val newEditorData = editorData.copy(markup = markup)

    // Visible lines are found by converting the viewport's top and bottom pixel edges to Dp and
    // measuring them against the effective line height.
    val visibleLines = editorData.linesLayout.visibleLines(
      with(cullingLayout) { viewportRect.top.toDp() },
      with(cullingLayout) { viewportRect.bottom.toDp() },
      effectiveLineHeight)
    val linesCount = newEditorData.linesLayout.linesCount()
    // Both maps start empty and are filled by collectLineLayouts, so that call has to finish
    // before they are handed to editorViewport.
    val collectedLineFolds: HashMap<Long, ProjectedFolding> = HashMap()
    val collectedLineInlayBuilders: InliningMap = HashMap()

    // Line layouts are collected under the inlays focus node and receive both the markup-merged
    // and the original editor data.
    boundary.withFocusNode(transparentInlaysNode) {
      collectLineLayouts(visibleLines, linesCount, newEditorData, editorData, collectedLineFolds, collectedLineInlayBuilders)
    }

    // Running in the density scope makes toPx and toDp available; horizontal virtualization starts
    // at the viewport's left edge and uses its width as the maximum line width.
    val editorViewport = with(boundary.density) {
      val horizontalVirtualizationMetrics = HorizontalVirtualizationMetrics(
        xStart = viewportRect.left.toFloat(),
        maxLineWidth = viewportRect.width,
        approximatedCharWidth = approximatedCharWidth.toPx()
      )
      boundary.editorViewport(
        EditorViewportFocusState(focusTargetScope),
        editorData = editorData.copy(markup = markup),
        lineHeight = effectiveLineHeight,
        textWidth = width.toDp(),
        visibleLines = visibleLines,
        linesCount = editorData.linesLayout.linesCount(),
        horizontalVirtualization = horizontalVirtualizationMetrics,
        approximatedCharWidth = approximatedCharWidth,
        viewportRect = viewportRect.toRect().toDpRect(),
        lineFolds = collectedLineFolds,
        lineInlayBuilders = collectedLineInlayBuilders
      )
    }

    // Storing the viewport here lets EditorModifier, which receives viewportRef, read the latest
    // one.
    viewportRef.value = editorViewport

    // rememberUpdatedState returns the same State object across recompositions, and its value
    // tracks the newest viewport.
    val viewportState: State<EditorViewport> = rememberUpdatedState(editorViewport)

    // Only editors whose meta holds an observer under this key are notified, each time with the
    // viewport and the latest scroll author for this target.
    editorData.meta[EditorViewportObserverKey]?.invoke(editorViewport, boundary.latestScrollAuthor(scrollTarget))

    // Focus state is passed as a lambda, so the preserver reads it when it needs it rather than
    // capturing it now.
    boundary.caretScrollPositionPreserver(
      focusState = {
        focusTargetScope.focusState
      },
      editorData = editorData,
      viewport = editorViewport,
      coordinates = coordinatesRef,
      monospacedFontMetrics = monospacedFontMetrics,
      editorWidth = with(boundary.density) { width.toDp() }
    )
    boundary.testData(EDITOR_VIEWPORT_TEST_KEY, editorViewport)
    // Editor data and viewport arrive as updated States, so the handler sees current values
    // without needing new arguments.
    boundary.editorScrollCommandHandler(
      focusState = {
        focusTargetScope.focusState
      },
      editorData = rememberUpdatedState(editorData),
      lastScrollCommandTimestamp = lastScrollCommandTimestamp,
      scrollTarget = scrollTarget,
      monospacedFontMetrics = monospacedFontMetrics,
      editorWidth = with(boundary.density) { width.toDp() },
      viewport = viewportState,
    )

    // Interlines are laid out under the interlines focus node, using the finished viewport.
    val interlinesWithLayouts = boundary.withFocusNode(transparentInterlinesNode) {
      InterlinesWithLayouts(editorViewport, editorData, width)(this)
    }

    val postlineRenderer = editorData.postlineRenderer
    val editorDataMeta = editorData.meta
    // Each postline widget is rendered in its own scope, keyed by the postlines it shows.
    val postlinesWithLayouts = editorViewport.postlines.map { postlineWidget ->
      boundary.scope(postlineWidget.postlines.map { it.second }) {
        postlineWidget to collectLayoutBuilder {
          PostlineBoundary(postlineRenderer, postlineWidget, editorDataMeta)(this)
        }
      }
    }

    val popupLayouters = editorData.popups.map { popup ->
      boundary.scope(popup.key) {
        popup to collectPopupLayoutBuilder(popup) {
          PopupHoverHandler(hoveredPopupKeysState, popup, editorHoverState, hoverDataState)(it)
        }
      }
    }

    // The input method focus node is emitted after the popups and is passed into the box content.
    val inputMethodFocusNode: FocusNode.Transparent =
      boundary.emitFocus(InputMethodFocusNode)

    val inputInterceptor = editorData.inputInterceptor
    // memo wraps EditorModifier construction with the coordinates, viewport storage and input
    // interceptor it needs.
    val editorModifier = boundary.memo {
      EditorModifier(coordinates, coordinatesRef, inputInterceptor, focusTargetScope, editorModel,
                              viewportRef, size, monospacedFontMetrics)(this)
    }

    // With propagateMinConstraints the box passes its minimum constraints on to the content, which
    // receives every layout built above.
    boundary.withModifier(editorModifier) { Box(propagateMinConstraints = true) {
      boundary.EditorBoxContent(editorViewport, editorData, interlinesWithLayouts, postlinesWithLayouts,
             effectiveLineHeight, width, size, monospacedFontMetrics, cullingLayout, editorDataRef,
             editorId, focusTargetScope, viewportState, popupLayouters, overrideInputMethodHandler, editorModel,
             inputMethodFocusNode)(this)
    } }
  }
}

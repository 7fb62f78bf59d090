package elnovia.ui.components.editor

import andel.intervals.Interval
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.culling.layout.CullingLayout
import fleet.compose.theme.density
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.util.AtomicRef
import elnovia.ElnoviaContext
import elnovia.memo
import elnovia.model.components.editor.MarkupData
import elnovia.state
import elnovia.storage
import elnovia.ui.components.FocusTarget
import elnovia.ui.components.FocusTargetScope

@Composable
fun ElnoviaContext.Editor(
  editorData: EditorData,
  editorModel: EditorModel,
  modifier: Modifier = Modifier,
  editorId: EditorID = createEditorId(),
  overrideInputMethodHandler: InputMethodHandler? = null
) {
  // This provides the FocusTargetScope whose focusRequester the pointer input modifier uses.
  FocusTarget {
    InnerEditor(editorData, editorModel, modifier, editorId, overrideInputMethodHandler)
  }
}

@Composable
fun FocusTargetScope.InnerEditor(
  editorData: EditorData,
  editorModel: EditorModel,
  modifier: Modifier,
  editorId: EditorID,
  overrideInputMethodHandler: InputMethodHandler?
) {
  val editorTextSpec = editorData.theme.textSpec(TextStyleKeys.Code)
  val charMetrics = memo {
    paragraphCharacterMetrics(' ', editorTextSpec, NoriaParagraphStyle.OneLine)
  }
  val caretWidth = CaretRenderers.VerticalThin.caretRenderer.estimateWidth(density, charMetrics)
  val alignSymbolsByGrid = editorData.meta.contains(AlignSymbolsByGrid)
  val monospacedFontMetrics = memo {
    if (alignSymbolsByGrid) {
      gridAlignedMonospacedEditorFontMetrics()
    }
    else {
      paragraphMonospacedEditorFontMetrics()
    }
  }

  val scrollCommand = editorData.scrollCommand
  // A cell supplied in meta takes precedence. Otherwise local state starts one below the current
  // command's timestamp (or at -1 with no command), so that starting value is always older than
  // the current command.
  val lastScrollCommandTimestamp = editorData.meta[EditorScrollCommandCellKey]
    ?: state { (scrollCommand?.timestamp ?: 0L) - 1L }

  val approximatedCharWidth = monospacedFontMetrics.charWidth
  // Missing meta entries count as 0. At density 2, a 300dp line width plus a 1dp caret gives
  // 602px; a 10px scrollbar area gives 612; 8dp left and right padding add 16px each, for 644px.
  // The scrollbar area is added as pixels as is, while the paddings are converted from dp.
  val preferredWidth = with(density) {
    val widthForWrappingLines = editorData.linesLayout.preferredWidth().dp + caretWidth
    with(density) {
      val calculatedDefaultWidth = widthForWrappingLines.roundToPx() +
        (editorData.meta[EditorVerticalScrollbarAreaWidth] ?: 0)
      val leftPadding = editorData.meta[EditorLeftPaddingWidth]?.roundToPx() ?: 0
      val rightPadding = editorData.meta[EditorRightPaddingWidth]?.roundToPx() ?: 0
      calculatedDefaultWidth + leftPadding + rightPadding
    }
  }
  val effectiveLineHeight = monospacedFontMetrics.effectiveLineHeight
  val preferredHeight = with(density) {
    // The overscroll padding is read as state, so changing it recomputes this height.
    val linesHeight = editorData.linesLayout.editorHeight(editorData.text, effectiveLineHeight).roundToPx()
    // add overscroll padding at the bottom, if any
    linesHeight + (editorData.meta[EditorOverscrollPadding]?.let { read(it).roundToPx() } ?: 0)
  }
  val viewportRef = storage<EditorViewport>()
  // This lets long-lived handlers see the latest editorData without being recreated.
  val editorDataRef = rememberUpdatedState(editorData)
  val hoveredHyperlinkIntervals = state { emptyList<Interval<Long, MarkupData>>() }
  val editorHoverState = remember { mutableStateOf(false) }
  val hoverDataState = state<EditorHoverData> { EditorHoverData.EmptyEditorHoverData }
  val hoveredPopupKeysState = remember { mutableStateOf(emptySet<String>()) }
  val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
  val coordinatesRef = remember { AtomicRef<LayoutCoordinates?>(null) }
  // Only an explicit true hides carets; an absent or false key keeps blinking enabled.
  val caretBlinkEnabled = editorData.meta[HiddenCaretsKey] != true

  // The viewport is passed as a lambda so it is read when input arrives, not during composition.
  // It must be set by then, or the !! throws.
  BoxWithConstraints(modifier = modifier
    .then(editorPointerInputModifier({ viewportRef.value!! },
                                     focusRequester,
                                     editorModel,
                                     editorDataRef,
                                     editorHoverState,
                                     hoveredHyperlinkIntervals,
                                     hoverDataState,
                                     hoveredPopupKeysState,
                                     caretBlinkEnabled))
  ) {
    val editorConstraints = constraints
    // The preferred size is clamped into the incoming min..max constraints.
    val width = editorConstraints.constrainWidth(preferredWidth)
    val height = editorConstraints.constrainHeight(preferredHeight)
    // width available for the lines, without the vertical scrollbar area
    linesCacheResizer(monospacedFontMetrics,
                      with(density) {
                        (editorConstraints.minWidth - (editorData.meta[EditorVerticalScrollbarAreaWidth] ?: 0)).toDp()
                      },
                      LocalDensity.current,
                      editorData)
    CullingLayout {
      EditorLayers(width,
                   height,
                   editorModel,
                   hoveredHyperlinkIntervals,
                   editorData,
                   effectiveLineHeight,
                   approximatedCharWidth,
                   viewportRef,
                   coordinatesRef,
                   monospacedFontMetrics,
                   editorDataRef,
                   lastScrollCommandTimestamp,
                   hoveredPopupKeysState,
                   editorHoverState,
                   hoverDataState,
                   coordinates,
                   editorId,
                   overrideInputMethodHandler,
                   this@InnerEditor)
    }
  }
}

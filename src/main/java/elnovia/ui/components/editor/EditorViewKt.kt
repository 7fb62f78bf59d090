package elnovia.ui.components.editor

import andel.intervals.Interval
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.Line
import andel.lines.getLineInlays
import andel.text.TextRange
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.launchRestart
import fleet.compose.theme.TestDataKey
import fleet.compose.theme.components.ScrollTarget
import fleet.util.openmap.BoundedOpenMap
import elnovia._lambda
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.StateCell
import elnovia.memo
import elnovia.model.editorScheme
import elnovia.model.components.editor.HoverableKind
import elnovia.model.components.editor.MarkupData
import elnovia.readNonReactive
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LayoutNode
import elnovia.ui.core.ScrollNode
import elnovia.ui.core.boundary
import elnovia.ui.core.collectLayoutBuilder
import elnovia.ui.core.collectLayoutBuilders
import elnovia.withoutElnovia

val EDITOR_VIEWPORT_TEST_KEY = TestDataKey<EditorViewport>("editor.widget.viewport.ref")
val EDITOR_LAYOUT_CORD_TEST_KEY = TestDataKey<State<LayoutCoordinates>>("editor.widget.layout.coordinates")

private fun ElnoviaContext.hoveredHyperlinksUpdater(
  hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>>,
  editorDataRef: State<EditorData>,
  hoverDataState: StateCell<EditorHoverData?>
) {
  _lambda {
    // Keeps only the intervals whose hover kind is visible and restyles them as hovered links
    fun updateHyperlinkIntervals(
      hoveredIntervals: List<Interval<Long, MarkupData>>,
      visibleHoverKinds: Set<HoverableKind>,
    ) {
      hoveredHyperlinkIntervals.update {
        hoveredIntervals
          .filter { visibleHoverKinds.contains(it.data.attributesKey().hover) }
          .mapIndexed { i, e -> e.copy(data = editorScheme.linkHovered, id = i.toLong()) }
      }
    }

    val hoverData = read(hoverDataState)
    val visibleHoverKinds = editorDataRef.value.hyperLinkSelector()
    // Null hover data gives an empty list, so the hovered links are cleared rather than left
    // showing.
    val intervals = hoverData?.intervals ?: emptyList()
    launchRestart(hoverData) {
      updateHyperlinkIntervals(intervals, visibleHoverKinds)
    }
  }
}

private fun coversSpaceWidthAreaAfterChunk(
  chunk: TextChunk,
  viewport: EditorViewport,
  position: DpOffset
): Boolean {
  return with(viewport.density) {
    // Only the last chunk in a line qualifies. With a chunk width of 80dp and a space width of
    // 8dp, x must be below 88dp, and y must be at most one line height below the chunk's top.
    chunk.lastInLine && position.x < chunk.width.toDp() + viewport.spaceWidth
      && position.y <= chunk.position.y + viewport.lineHeight
  }
}

@Composable
private fun ElnoviaContext.offsetToXY(
  offset: Long,
  focusState: ClosureContext.() -> FocusState,
  editorData: EditorData,
  viewport: EditorViewport,
  monospacedFontMetrics: MonospacedFontMetrics,
  editorWidth: Dp
): DpOffset {
  // An offset past the end of the text, for example from a command issued before the text shrank,
  // maps to the end of the text.
  val offsetClamped = offset.coerceAtMost(editorData.text.charCount)
  return viewport.offsetToPoint(offsetClamped)
         ?: memo {
           withoutElnovia(capturedBindings()) {
             offsetToXYContent(editorData, offsetClamped, focusState, monospacedFontMetrics, editorWidth)
           }
         }
}

@Composable
fun ElnoviaContext.getLineInlayLayoutBuildersWithFolds(
  editorData: EditorData,
  line: Line,
  lastLine: Boolean,
  lineFolds: Sequence<Interval<*, Fold>>,
): List<Pair<Interval<*, Inlay>, LayoutBuilder>> {
  val inlays = editorData.inlays
  val lineInlays = getLineInlays(inlays, TextRange(line.from, line.to), lastLine, lineFolds).toMutableList()
  // Folds on the line are added to the inlay list, so builders are collected for them together
  // with the inlays.
  addFoldsToInlays(lineFolds, lineInlays)
  return collectLineInlayLayoutBuilders(editorData, lineInlays)
}

@Composable
private fun ElnoviaContext.editorScrollCommandHandler(
  focusState: ClosureContext.() -> FocusState,
  editorData: State<EditorData>,
  lastScrollCommandTimestamp: StateCell<Long>,
  scrollTarget: ScrollTarget,
  monospacedFontMetrics: MonospacedFontMetrics,
  editorWidth: Dp,
  viewport: State<EditorViewport>
) {
  collectLayoutBuilders {
    boundary {
      val command = editorData.value.scrollCommand ?: return@boundary
      val point = offsetToXY(
        offset = command.offset, focusState = focusState, editorData = editorData.value, viewport = viewport.value,
        monospacedFontMetrics = monospacedFontMetrics, editorWidth = editorWidth
      )
      // The same timestamp is stored and passed to scrollY, so the recorded command time matches
      // the scroll input time.
      val timestamp = System.nanoTime()
      lastScrollCommandTimestamp.update { timestamp }
      viewport.value.scroller?.scrollY(
        newPos = point.y, velocity = 0f, lastInputAuthor = latestScrollAuthor(scrollTarget),
        lastInputNano = timestamp, animation = command.animation
      )
    }
  }
}

private fun ReadScope.latestScrollAuthor(scrollTarget: ScrollTarget): Any {
  val layoutNode = scrollTarget.layoutRef.node
  return latestScrollAuthor(layoutNode)
}

/**
 * Walks up the parents to the nearest ScrollNode and reports its latest scroll author.
 */
private fun ReadScope.latestScrollAuthor(layoutNode: LayoutNode?): Any =
  when (layoutNode) {
    // With no ScrollNode ancestor, a fresh object is returned, which never equals any existing
    // author.
    null -> Any()
    is ScrollNode -> layoutNode.scrollState.readNonReactive().latestAuthor
    else -> latestScrollAuthor(layoutNode.parent)
  }

@Suppress("SameParameterValue")
@Composable
internal fun ElnoviaContext.collectInterlineLayoutBuilder(
  editorDataMeta: BoundedOpenMap<EditorData, Any>,
  interline: Interline,
  renderer: @Composable ElnoviaContext.(Interline, BoundedOpenMap<EditorData, Any>) -> Unit
): LayoutBuilder =
  collectLayoutBuilder {
    boundary {
      renderer(interline, editorDataMeta)
    }
  }

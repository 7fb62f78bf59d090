/*
 * Turns the visible lines of the editor into measured text layouts and answers geometry queries
 * against them. editorViewport walks each visible line once. It trims the line break, gathers
 * markup and inlays, builds an annotated string through chunkText (one placeholder per inlay,
 * folded text removed), measures it, and records a TextChunk with its placed inlays and its
 * interline and postline widgets. EditorViewport then maps offsets to points and back through
 * those chunks. Inlay widths flow back in a loop: InlaysLayoutLambda measures each inlay and
 * stores its width in the shared inlayWidths map, which the next composition reads to size the
 * placeholders. The draw functions render a chunk's layout, its whitespace marks and the
 * underlines over inlays.
 */
package elnovia.ui.components.editor

import andel.intervals.Interval
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.Line
import andel.lines.getInlayOffset
import andel.lines.getLineWidgets
import andel.text.charSequence
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import elnovia.Cell
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.model.Theme
import elnovia.model.components.editor.MarkupData
import elnovia.model.components.editor.RenderWhitespace
import elnovia.model.components.editor.TextAttributes
import elnovia.model.editorScheme
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LayoutContext
import elnovia.ui.core.LayoutNode
import elnovia.ui.core.Overlay
import elnovia.ui.core.performLayout
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.text.ResolvedFontMetrics

/** The part of the editor that is shown, and its line height. */
interface IEditorViewport {
  /**
   * Null when no visible area is known; editorViewport passes the value through unchanged.
   */
  val viewportRect: DpRect?
  val lineHeight: Dp
}

/** Where a point of the editor falls: the nearest [offset], and whether the point is on text. */
data class ViewportOffset(val offset: Long, val coversText: Boolean)

/** Kind of a viewport widget: [zIndex] 0 or less puts it below the text. */
class WidgetType(val zIndex: Int)

/** A node the viewport shows beside the text, with the overlays it hands out. */
class EditorWidget(val node: LayoutNode, val overlays: Cell<List<Overlay>>, val widgetType: WidgetType)

/** An inlay placed by the viewport: its layout at [position], in editor dp. */
class PlacedInlay(val id: Any, val builder: LayoutBuilder, val position: DpOffset)

/**
 * The visible lines laid out: one [TextChunk] per visual line (keyed by line index), the inlays
 * and widgets between them, and the mapping between offsets and points (editor dp).
 */
class EditorViewport(
  override val viewportRect: DpRect?,
  override val lineHeight: Dp,
  val width: Dp,
  val density: Density,
  val spaceWidth: Dp,
  val textChunks: Map<Long, TextChunk>,
  val inlays: List<PlacedInlay>,
  val widgets: List<EditorWidget>,
  val interlines: List<InterlineWidget>,
  val postlines: List<PostlineWidget>,
  val indentGuides: Collection<IndentGuide>,
  val focusState: (ClosureContext) -> FocusState?,
  internal val inlayWidths: SnapshotStateMap<Any, Dp>,
  private val textEnd: Long,
) : IEditorViewport {
  /** The point of [offset], null when its line is not visible. */
  fun offsetToPoint(offset: Long): DpOffset? = textChunks.chunkAtOffset(offset)?.offsetToPoint(offset, density)

  /**
   * The offset nearest to [point]; points above or below the visible lines go to the first or last
   * visible line. With [exact], the offset of the character under the point rather than the nearest
   * caret position.
   */
  fun pointToOffset(point: DpOffset, exact: Boolean = false): ViewportOffset {
    // Chunks keep the order in which editorViewport inserted them, which is the order of the
    // visible lines, so the search below assumes they run top to bottom.
    val chunks = textChunks.values
    // Picks the last chunk that starts at or above the point. A point above every chunk falls back
    // to the first chunk, and with no chunks at all the answer is offset 0, not on text. Example:
    // with chunks at y 0, 20 and 40, a point at y 25 picks the chunk at 20.
    val chunk = chunks.lastOrNull { it.position.y <= point.y } ?: chunks.firstOrNull() ?: return ViewportOffset(0L, false)
    // Converted to pixels relative to the chunk's left edge, because the text layout works in
    // pixels. The value is negative when the point lies in the left padding.
    val x = with(density) { (point.x - chunk.position.x).toPx() }
    // A point below the last line's bottom still maps to that line, but it does not count as on
    // it.
    val onLine = point.y < chunk.position.y + lineHeight
    // coversText needs the point to be within the line height and between the chunk's left edge
    // and its measured width. The offset is still returned when coversText is false.
    return ViewportOffset(chunk.start + chunk.indexAt(x, exact), onLine && x >= 0 && x < chunk.width)
  }

  override fun toString(): String = "EditorViewport(${textChunks.size} chunks, text end $textEnd)"
}

/**
 * One visual line of text as laid out: [start] until [end] (its line break left out) at [position]
 * (editor dp), [width] pixels wide, with its markup relative to [start]. The [folds] (text indices)
 * are left out of the layout, their fold inlays stand in for them.
 */
class TextChunk(
  val start: Long,
  val end: Long,
  val text: String,
  val position: DpOffset,
  val width: Int,
  val lastInLine: Boolean,
  val lastInDocument: Boolean,
  val relativeIntervals: List<Interval<Long, MarkupData>>,
  val textLayout: TextLayoutResult,
  private val inlayOffsets: List<Int>,
  private val folds: List<IntRange>,
) {
  /** The caret point of [offset], which must be within the chunk. */
  fun offsetToPoint(offset: Long, density: Density): DpOffset = with(density) {
    // The relative index is clamped to the chunk text, so an offset past the end gives the end of
    // the line. The caret edge comes in layout pixels, is converted to dp, and is shifted by the
    // chunk position. Example: start 100 and offset 103 give text index 3, which then maps to its
    // layout index.
    DpOffset(position.x + layoutPosition((offset - start).toInt().coerceIn(0, text.length)).toDp(), position.y)
  }

  /**
   * Right when the character at offset lies in a right-to-left run. Left otherwise, including
   * offsets outside the chunk text, such as its end.
   */
  fun offsetToDirection(offset: Long): CaretDirection {
    val index = (offset - start).toInt()
    return if (index in text.indices && textLayout.getBidiRunDirection(layoutIndex(index)) == ResolvedTextDirection.Rtl) {
      CaretDirection.Right
    } else {
      CaretDirection.Left
    }
  }

  /**
   * The index in the laid-out string, where each inlay before [index] takes one placeholder character
   * and folded text takes none: an index inside a fold goes after its placeholder.
   */
  internal fun layoutIndex(index: Int): Int = index + inlayOffsets.count { it < index } - folds.foldedBefore(index)

  /**
   * True when index lies in any fold. The whitespace renderer uses it to skip characters that the
   * layout does not contain.
   */
  internal fun isFolded(index: Int): Boolean = folds.any { index in it }

  /** The text index nearest to [x] (chunk pixels); with [exact], of the character under [x]. */
  internal fun indexAt(x: Float, exact: Boolean): Int {
    // Queried at half the layout height, so only x decides; each chunk is a single line.
    var layoutIndex = textLayout.getOffsetForPosition(Offset(x, textLayout.size.height / 2f))
    // getOffsetForPosition returns the nearest caret gap. With exact, a point left of that gap
    // belongs to the character before it, so the index steps back one. Example: x in the right
    // half of character 4 gives gap 5, whose edge lies right of x, so the result is 4.
    if (exact && layoutIndex > 0 && x < textLayout.getHorizontalPosition(layoutIndex, true)) layoutIndex--
    return (0..text.length).lastOrNull { layoutIndex(it) <= layoutIndex } ?: 0
  }

  /**
   * The caret edge before the layout character, taken in the paragraph's primary direction.
   */
  private fun layoutPosition(index: Int): Float = textLayout.getHorizontalPosition(layoutIndex(index), true)

  /** The box of the character at [index], in the chunk's pixels. */
  internal fun characterBox(index: Int): Rect = textLayout.getBoundingBox(layoutIndex(index))

  override fun toString(): String = "TextChunk($start..$end at $position: \"$text\")"
}

/** The chunk holding [offset]: the one it starts or lies inside, else the one whose line it ends. */
fun Map<*, TextChunk>.chunkAtOffset(offset: Long): TextChunk? =
  values.firstOrNull { offset >= it.start && offset < it.end } ?: values.firstOrNull { offset == it.end && it.lastInLine }

/** This point in pixels, rounded to whole pixels. */
context(density: Density)
/**
 * Each coordinate is rounded to whole pixels on its own, so drawing starts on pixel boundaries.
 */
internal fun DpOffset.roundToOffset(): Offset = with(density) { Offset(x.roundToPx().toFloat(), y.roundToPx().toFloat()) }

/**
 * Lays out the [visibleLines] of [editorData] as [TextChunk]s styled by its markup and theme, with
 * room for each line's inlays (from [lineInlayBuilders]) at the widths they last measured. The text
 * starts after [editorPadding] (default: the left padding in the meta).
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ElnoviaContext.editorViewport(
  focusState: (ClosureContext) -> FocusState?,
  editorData: EditorData,
  lineHeight: Dp,
  textWidth: Dp,
  visibleLines: Sequence<Line>,
  linesCount: Long,
  horizontalVirtualization: HorizontalVirtualizationMetrics,
  approximatedCharWidth: Dp,
  viewportRect: DpRect? = null,
  editorPadding: Dp? = null,
  lineFolds: Map<Long, ProjectedFolding>,
  lineInlayBuilders: Map<Long, List<Pair<Interval<*, Inlay>, LayoutBuilder>>>,
): EditorViewport {
  val density = getCurrent(LocalDensity)
  // Keeps a cache of up to 64 measurements across compositions.
  val measurer = rememberTextMeasurer(64)
  val theme = editorData.theme
  // The theme's code text style, coloured with the editor text foreground. The colour is
  // Unspecified when the theme gives none, and renderTextChunk checks this to pick its own colour.
  val style = composeStyle(
    textSpec = theme.textSpec(TextStyleKeys.code),
    theme = theme,
    fontResources = LocalFontResources.current,
    fontRasterizationSettings = LocalFontRasterizationSettings.current,
  ).copy(color = theme.textAttrs(editorScheme.text).foreground ?: Color.Unspecified)
  // Survives recomposition and is read during composition. When InlaysLayoutLambda writes a new
  // width, a new composition runs and measures the lines again with that width.
  val inlayWidths = remember { mutableStateMapOf<Any, Dp>() }
  // An explicit editorPadding wins over the meta's left padding; the padding is 0 dp when both are
  // absent.
  val left = editorPadding ?: editorData.meta[EditorLeftPaddingWidth] ?: 0.dp
  val chars = editorData.text.view().charSequence()
  val textEnd = editorData.text.charCount
  // Width of one space in this style; it sizes the whitespace dots and is stored on the viewport.
  val spaceWidth = with(density) { measurer.measure(" ", style).size.width.toDp() }
  // LinkedHashMap keeps the lines in the order visited, and pointToOffset depends on that order.
  val chunks = LinkedHashMap<Long, TextChunk>()
  val inlays = ArrayList<PlacedInlay>()
  val interlines = ArrayList<InterlineWidget>()
  val postlines = ArrayList<PostlineWidget>()
  for (line in visibleLines) {
    val end = if (line.to > line.from && chars[line.to.toInt() - 1] == '\n') line.to - 1 else line.to
    val text = chars.subSequence(line.from.toInt(), end.toInt()).toString()
    // Keeps inlays whose offset lies from the line start to the trimmed end, end included. An
    // inlay right after the text counts; one past the line break does not.
    val lineInlays = lineInlayBuilders[line.lineIdx].orEmpty()
      .filter { it.first.getInlayOffset() in line.from..end }
    // Markup is shifted to be relative to the line start. Intervals may still reach beyond the
    // line; chunkText clamps them.
    val intervals = editorData.markup.query(line.from, end)
      .map { it.copy(from = it.from - line.from, to = it.to - line.from) }
      .toList()
    // Inlay offsets relative to the line, in the order given. chunkText walks them forward, so
    // they must be ascending.
    val inlayOffsets = lineInlays.map { (it.first.getInlayOffset() - line.from).toInt() }
    // Fold inlays mark hidden text. Each one becomes a range of line indices from the inlay start
    // up to its end, cut at the line end.
    val folds = lineInlays.map { it.first }.filter { it.data is FoldInlay }
      .map { (it.from - line.from).toInt() until (minOf(it.to, end) - line.from).toInt() }
    // The gray completion of the whole text follows the end of the last line, in the hint colour; it is not part of the text.
    val completion = if (line.to >= textEnd) editorData.grayCompletion?.invoke(chars.toString()).orEmpty() else ""
    // The completion is appended after the line text and its placeholders, so its characters
    // follow every layout index of the line.
    val annotated = chunkText(text, intervals, inlayOffsets, folds, theme).let {
      if (completion.isEmpty()) it else it + AnnotatedString(completion, SpanStyle(color = theme[ThemeKeys.inputFieldHintDefault]))
    }
    // Each inlay gets a placeholder at its layout position: its text offset, minus the folded
    // characters before it, plus one for each earlier placeholder. Example: inlays at 2 and 5 with
    // no folds sit at layout 2 and 6. The width is the last measured one, or 0 dp before the first
    // measurement.
    val placeholders = lineInlays.mapIndexed { i, (interval, _) ->
      val width = inlayWidths[interval.id] ?: 0.dp
      val at = inlayOffsets[i] - folds.foldedBefore(inlayOffsets[i]) + i
      // The placeholder is a full line height tall and centred on the text.
      val placeholder = with(density) { Placeholder(width.toSp(), lineHeight.toSp(), PlaceholderVerticalAlign.TextCenter) }
      AnnotatedString.Range(placeholder, at, at + 1)
    }
    // With softWrap off and maxLines 1, each chunk stays one visual line, so x alone locates
    // characters.
    val layout = measurer.measure(
      annotated, style, softWrap = false, maxLines = 1, placeholders = placeholders, density = density,
    )
    // lineTop, scaled by lineHeight, gives the y; x starts after the left padding.
    val position = DpOffset(left, lineHeight * line.lineTop.toRatio())
    // Every chunk is built with lastInLine true, so chunkAtOffset also accepts an offset equal to
    // its end.
    val chunk = TextChunk(
      start = line.from,
      end = end,
      text = text,
      position = position,
      width = layout.size.width,
      lastInLine = true,
      lastInDocument = line.to >= textEnd,
      relativeIntervals = intervals,
      textLayout = layout,
      inlayOffsets = inlayOffsets,
      folds = folds,
    )
    // Keyed by line index, so a later line with the same index replaces an earlier one.
    chunks[line.lineIdx] = chunk
    // Placeholder rects come in placeholder order, so index i matches inlay i, and a missing rect
    // skips that inlay. The inlay's y is the line top, not the rect's top.
    lineInlays.forEachIndexed { i, (interval, builder) ->
      val box = layout.placeholderRects.getOrNull(i) ?: return@forEachIndexed
      with(density) { inlays.add(PlacedInlay(interval.id as Any, builder, DpOffset(left + box.left.toDp(), position.y))) }
    }
    // interlines go below the line's text (above ones over it), inline ones one after another; postlines after the text
    val lastLine = line.lineIdx == linesCount - 1
    val lineFoldsHere = lineFolds[line.lineIdx].orEmpty()
    with(density) {
      // Running bottom edge in pixels; inline interlines stack downward from the line's bottom.
      var below = (position.y + lineHeight).roundToPx()
      getLineWidgets(editorData.interlines, lineFoldsHere, line.from, line.to, lastLine).forEach {
        val height = (lineHeight * it.data.height.toRatio()).roundToPx()
        // Above widgets end at the line top; all others start at the running bottom. Example: with
        // a line top of 40 px, a line height of 20 px and two inline widgets of 10 px each, the
        // tops are 60 and 70.
        val top = if (it.data.placement == Interline.Placement.Above) position.y.roundToPx() - height else below
        // Only inline widgets push the next one down. A widget that is neither above nor inline
        // takes the current bottom without moving it.
        if (it.data.placement == Interline.Placement.Inline) below += height
        interlines.add(InterlineWidget(it.data, left.roundToPx(), top, height, it.id, line.lineIdx))
      }
      val linePostlines = getLineWidgets(editorData.postlines, lineFoldsHere, line.from, line.to, lastLine).map { it.from to it.data }.toList()
      // One postline record per line, holding all of that line's postlines, placed right after the
      // measured text width.
      if (linePostlines.isNotEmpty()) postlines.add(PostlineWidget(left.roundToPx() + layout.size.width, position.y.roundToPx(), linePostlines))
    }
  }
  // widgets and indentGuides are always empty in viewports built here.
  return EditorViewport(
    viewportRect = viewportRect,
    lineHeight = lineHeight,
    width = textWidth,
    density = density,
    spaceWidth = spaceWidth,
    textChunks = chunks,
    inlays = inlays,
    widgets = emptyList(),
    interlines = interlines,
    postlines = postlines,
    indentGuides = emptyList(),
    focusState = focusState,
    inlayWidths = inlayWidths,
    textEnd = textEnd,
  )
}

/** The characters of these folds before [index]. */
private fun List<IntRange>.foldedBefore(index: Int): Int = sumOf { index.coerceIn(it.first, it.last + 1) - it.first }

/**
 * [text] with one placeholder character per inlay offset and without the text of [folds], styled by
 * the foreground and decoration of the markup over it (the last of overlapping markup wins).
 */
private fun chunkText(
  text: String, intervals: List<Interval<Long, MarkupData>>, inlayOffsets: List<Int>, folds: List<IntRange>, theme: Theme,
): AnnotatedString {
  val builder = AnnotatedString.Builder()
  // next is the first text index not yet appended.
  var next = 0
  // Appends the text up to each inlay, then its placeholder. A fold that starts at the inlay's
  // offset skips its text, so next jumps past the fold. Example: for "abcdef" with an inlay at 2
  // and fold 2..3, this appends "ab" and the placeholder, then continues at 4 with "ef".
  inlayOffsets.forEach { at ->
    if (at > next) builder.append(text.substring(next, at))
    // Object replacement character, one per inlay, matching the placeholder ranges built in
    // editorViewport.
    builder.append('\uFFFC')
    // maxOf keeps next from moving back when inlays share an offset or lie inside an earlier fold.
    next = maxOf(next, at, folds.firstOrNull { it.first == at }?.let { it.last + 1 } ?: at)
  }
  // Appends whatever text follows the last inlay, or the whole text when there are none.
  builder.append(text.substring(next))
  // Same mapping as TextChunk.layoutIndex, so the markup lands on the same characters the chunk
  // reports.
  fun shifted(index: Int) = index + inlayOffsets.count { it < index } - folds.foldedBefore(index)
  // Styles are applied in list order, so later styles override earlier ones where they overlap.
  intervals.overlapsToAttributes(theme).forEach { (interval, attributes) ->
    val from = interval.from.coerceIn(0L, text.length.toLong()).toInt()
    val to = interval.to.coerceIn(0L, text.length.toLong()).toInt()
    // Skips empty spans and markup that sets neither colour nor decoration. Any decoration becomes
    // a plain underline here, whatever its style.
    if (from < to && (attributes.foreground != null || attributes.decoration != null)) {
      builder.addStyle(
        SpanStyle(
          color = attributes.foreground ?: Color.Unspecified,
          textDecoration = if (attributes.decoration != null) TextDecoration.Underline else null,
        ),
        shifted(from), shifted(to),
      )
    }
  }
  return builder.toAnnotatedString()
}

/** Each interval with the theme's attributes for its markup, in the order given. */
fun <I : Interval<*, MarkupData>> List<I>.overlapsToAttributes(theme: Theme): List<Pair<I, TextAttributes>> =
  map { it to theme.textAttrs(it.data.attributesKey()) }

/**
 * Draws [chunk] at the origin, centred in the line height; [textColor] where the markup and the
 * editor text attributes give no colour. Marks spaces and tabs as [renderWhitespace] asks.
 */
fun DrawScope.renderTextChunk(
  chunk: TextChunk,
  metrics: MonospacedFontMetrics,
  whitespaceIndicatorColor: Color,
  whitespaceTabColor: Color,
  textColor: Color,
  renderWhitespace: RenderWhitespace,
  spaceWidth: Dp,
) {
  val layout = chunk.textLayout
  // Centres the layout vertically in the effective line height; the value is negative when the
  // text is taller than the line.
  val top = (metrics.effectiveLineHeight.toPx() - layout.size.height) / 2
  // textColor is used only when the layout's style has no colour; otherwise Unspecified keeps the
  // colours already in the layout.
  drawText(layout, color = if (layout.layoutInput.style.color.isSpecified) Color.Unspecified else textColor, topLeft = Offset(0f, top))
  // None stops after the text. Leading and Trailing limit which whitespace is marked; any other
  // mode marks all of it.
  if (renderWhitespace == RenderWhitespace.None) return
  // On an all-whitespace line this is the text length, so every character counts as leading.
  val firstText = chunk.text.indexOfFirst { it != ' ' && it != '\t' }.let { if (it < 0) chunk.text.length else it }
  // On an all-whitespace line this is -1, so every character counts as trailing.
  val lastText = chunk.text.indexOfLast { it != ' ' && it != '\t' }
  chunk.text.forEachIndexed { i, c ->
    val marked = when (renderWhitespace) {
      RenderWhitespace.Leading -> i < firstText
      RenderWhitespace.Trailing -> i > lastText
      else -> true
    }
    // Only spaces and tabs are marked; folded ones have no box in the layout.
    if (!marked || (c != ' ' && c != '\t') || chunk.isFolded(i)) return@forEachIndexed
    // The layout box is shifted down by the same amount as the text.
    val box = chunk.characterBox(i).translate(0f, top)
    if (c == ' ') {
      // A dot whose radius is an eighth of a space width, and at least 1 px.
      drawCircle(whitespaceIndicatorColor, radius = (spaceWidth.toPx() / 8).coerceAtLeast(1f), center = box.center)
    } else {
      val y = box.center.y
      // A tab is a horizontal line inset 1 px at each end, with a short stroke back from its right
      // end, a sixth of the box height, forming an arrowhead.
      drawLine(whitespaceTabColor, Offset(box.left + 1, y), Offset(box.right - 1, y))
      drawLine(whitespaceTabColor, Offset(box.right - 1, y), Offset(box.right - box.height / 6, y - box.height / 6))
    }
  }
}

/**
 * Draws the markup underline that covers an inlay: a line under it in the decoration's colour (or
 * [fallbackColor]), dashed for a dashed decoration.
 */
fun DrawScope.drawInlayDecoration(
  fontMetrics: ResolvedFontMetrics,
  monospacedFontMetrics: MonospacedFontMetrics,
  decoration: Pair<*, TextAttributes>,
  inlayInterval: Interval<*, Inlay>,
  fallbackColor: Color,
) {
  // Without a decoration nothing is drawn.
  val textDecoration = decoration.second.decoration ?: return
  // Colour preference: the decoration's own colour, then the foreground, then fallbackColor.
  val color = textDecoration.color ?: decoration.second.foreground ?: fallbackColor
  // The baseline's y: the top half leading minus the font's ascent metric.
  val baseline = monospacedFontMetrics.topHalfLeading.toPx() - fontMetrics.metrics.ascent
  // The underline sits at the font's underline position below the baseline, or 1 px when that is
  // absent. It is capped at size.height - 1 so it stays inside the draw area.
  val y = (baseline + (fontMetrics.metrics.underlinePosition ?: 1f)).coerceAtMost(size.height - 1)
  // Dashed uses 3 dp dashes and 2 dp gaps; other styles draw a solid line.
  val dash = if (textDecoration.style == NoriaTextDecoration.Style.Dashed) {
    androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx()))
  } else {
    null
  }
  // Spans the full width of the inlay's draw area.
  drawLine(color, Offset(0f, y), Offset(size.width, y), pathEffect = dash)
}

/**
 * Lays out each inlay of [viewport] and places it at its position; records the width each one
 * measured, so the text makes room for it (the next composition lays the line out again).
 */
internal class InlaysLayoutLambda(private val viewport: EditorViewport, private val size: IntSize) :
  (LayoutContext, Constraints) -> IntSize {
  override fun invoke(context: LayoutContext, constraints: Constraints): IntSize {
    viewport.inlays.forEach { inlay ->
      val thunk = context.performLayout(inlay.builder, Constraints(maxHeight = with(context) { viewport.lineHeight.roundToPx() }))
      val width = with(context) { thunk.width.toDp() }
      val widths = viewport.inlayWidths
      // Read without observation, so this layout does not subscribe to the map it writes. It
      // writes only when the width changed, so widths that stay the same end the
      // measure-and-recompose loop.
      if (Snapshot.withoutReadObservation { widths[inlay.id] } != width) widths[inlay.id] = width
      // Placed at the position from the composition that built the viewport, which used the widths
      // stored at that time.
      with(context) { context.place(IntOffset(inlay.position.x.roundToPx(), inlay.position.y.roundToPx()), thunk) }
    }
    // Returns the size given at construction, whatever the inlays measure.
    return size
  }
}

// Stands in for andel.lines of the andel text engine: visual lines, soft wrap and the widgets between text.
package andel.lines

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.intervals.IntervalsQuery
import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence

/** A collapsed range of text, drawn as one placeholder. */
interface Fold

/** A widget at the end of a line. */
interface Postline

/** A widget between two characters. */
interface Inlay {
  /** True: the markup around the inlay does not decorate it. */
  val breaksDecorations: Boolean get() = false
}

/** A widget between lines. */
interface Interline {
  /** False: the interline swallows the pointer events over it. */
  val propagateEvents: Boolean
  val placement: Placement
  /** Room an [Placement.Inline] interline takes below its line. */
  val height: LineBasedHeight

  enum class Placement { Inline, Above, Below }
}

/** A height in line heights. */
@JvmInline
value class LineBasedHeight private constructor(private val ratio: Float) {
  operator fun plus(other: LineBasedHeight): LineBasedHeight = LineBasedHeight(ratio + other.ratio)

  fun toRatio(): Float = ratio

  companion object {
    val ZERO = LineBasedHeight(0f)

    fun fromRatio(ratio: Float): LineBasedHeight = LineBasedHeight(ratio)
  }
}

/** One visual line as a soft wrap builder measures it; [paragraphRightIndentation] is its width in dp. */
data class LineData(
  val length: Long,
  val lineSpacing: LineBasedHeight,
  val baselineDistance: LineBasedHeight,
  val paragraphRightIndentation: Float,
)

/** A visual line [from, to) of a [LinesLayout]; [to] is the next line's start. */
data class Line(
  val lineIdx: Long,
  val from: Long,
  val to: Long,
  val lineTop: LineBasedHeight,
  val totalHeight: LineBasedHeight,
)

/** Cuts a hard line into visual lines. */
interface SoftWrapBuilder {
  /**
   * The visual lines of [buildRange], one hard line with its '\n', in a [text] addressed by document offsets.
   * An infinite [targetWidth] gives every line; a finite one only the first line, cut at that width.
   */
  fun buildSoftLines(
    text: CharSequence,
    inlays: IntervalsQuery<*, Inlay>,
    inlayMeasurer: (Inlay) -> Float,
    interlines: IntervalsQuery<*, Interline>,
    buildRange: TextRange,
    foldRanges: List<Interval<*, Fold>>,
    foldsMeasurer: (Fold) -> Float,
    lastLine: Boolean,
    targetWidth: Float,
  ): List<LineData>

  /** The builder for a new width and character width. */
  fun clone(width: Float, charWidth: Float): SoftWrapBuilder

  /** True when [clone] with these values would wrap differently. */
  fun wrappingChanged(width: Float, charWidth: Float): Boolean
}

/** Wraps at [width] dp, every character [charWidth] dp wide; inlays and folds take their measured widths. */
data class FixedWidthSoftWrapBuilder(
  val width: Float = Float.POSITIVE_INFINITY,
  val charWidth: Float = 0f,
) : SoftWrapBuilder {
  override fun buildSoftLines(
    text: CharSequence,
    inlays: IntervalsQuery<*, Inlay>,
    inlayMeasurer: (Inlay) -> Float,
    interlines: IntervalsQuery<*, Interline>,
    buildRange: TextRange,
    foldRanges: List<Interval<*, Fold>>,
    foldsMeasurer: (Fold) -> Float,
    lastLine: Boolean,
    targetWidth: Float,
  ): List<LineData> {
    val limit = minOf(width, targetWidth)
    // widths of the placeholders in front of each offset
    val placeholders = HashMap<Long, Float>()
    getLineInlays(inlays, buildRange, lastLine, foldRanges.asSequence())
      .forEach { placeholders.merge(it.getInlayOffset(), inlayMeasurer(it.data)) { a, b -> a + b } }
    foldRanges.forEach { placeholders.merge(it.from, foldsMeasurer(it.data)) { a, b -> a + b } }
    val lines = ArrayList<LineData>()
    var start = buildRange.start
    var x = 0f
    for (o in buildRange.start until buildRange.end) {
      val folded = foldRanges.any { o >= it.from && o < it.to }
      val w = (placeholders[o] ?: 0f) + if (folded || text[o.toInt()] == '\n') 0f else charWidth
      if (w > 0f && o > start && x + w > limit) {
        lines.add(buildLine(interlines, foldRanges.asSequence(), start, o, x, false))
        start = o
        x = 0f
      }
      x += w
    }
    x += placeholders[buildRange.end] ?: 0f
    lines.add(buildLine(interlines, foldRanges.asSequence(), start, buildRange.end, x, lastLine))
    return if (targetWidth < Float.POSITIVE_INFINITY) lines.take(1) else lines
  }

  override fun clone(width: Float, charWidth: Float): SoftWrapBuilder = copy(width = width, charWidth = charWidth)

  override fun wrappingChanged(width: Float, charWidth: Float): Boolean =
    width != this.width || charWidth != this.charWidth
}

/**
 * The line [from, to) of [width] dp; inline interlines at its offsets, outside folds, add their height below it.
 */
fun buildLine(
  interlines: IntervalsQuery<*, Interline>,
  folds: Sequence<Interval<*, Fold>>,
  from: Long,
  to: Long,
  width: Float,
  lastLine: Boolean,
): LineData = LineData(
  length = to - from,
  lineSpacing = getLineWidgets(interlines, folds, from, to, lastLine)
    .filter { it.data.placement == Interline.Placement.Inline }
    .fold(LineBasedHeight.ZERO) { h, it -> h + it.data.height },
  baselineDistance = LineBasedHeight.ZERO,
  paragraphRightIndentation = width,
)

/** The widgets (interlines, postlines) of the line [from, to) (its end too on the last line), outside folds, by offset. */
fun <K, T> getLineWidgets(
  widgets: IntervalsQuery<K, T>,
  folds: Sequence<Interval<*, Fold>>,
  from: Long,
  to: Long,
  lastLine: Boolean,
): Sequence<Interval<K, T>> =
  widgets.query(from, to)
    .filter { it.from >= from && (it.from < to || lastLine) && folds.none { f -> f.from < it.from && it.from < f.to } }
    .sortedBy { it.from }

/** The inlays of the line [range] (its end too on the last line), outside folds, ordered by offset. */
fun getLineInlays(
  inlays: IntervalsQuery<*, Inlay>,
  range: TextRange,
  lastLine: Boolean,
  folds: Sequence<Interval<*, Fold>>,
): Sequence<Interval<*, Inlay>> =
  inlays.query(range.start, range.end)
    .filter {
      val o = it.getInlayOffset()
      o >= range.start && (o < range.end || lastLine && o == range.end) && folds.none { f -> f.from < o && o < f.to }
    }
    .sortedBy { it.getInlayOffset() }

fun Interval<*, Inlay>.getInlayOffset(): Long = from

/** The visual lines of a text, from top to bottom. */
class LinesLayout private constructor(private val all: List<Line>, private val width: Float) {
  /** The line holding [offset]; an offset at a soft wrap belongs to the lower line. */
  fun line(offset: Long): Line = all[lastIndex { it.from <= offset }]

  /** The line at the height [lineBasedHeight] from the top. */
  fun line(lineBasedHeight: LineBasedHeight): Line = all[lastIndex { it.lineTop.toRatio() <= lineBasedHeight.toRatio() }]

  /** The lines from the one holding [from] down. */
  fun lines(from: Long): Sequence<Line> = all.subList(line(from).lineIdx.toInt(), all.size).asSequence()

  fun linesCount(): Long = all.size.toLong()

  /** The widest line, in dp. */
  fun preferredWidth(): Float = width

  /** Index of the last line that [atOrBefore] holds for, or 0. */
  private inline fun lastIndex(atOrBefore: (Line) -> Boolean): Int {
    var lo = 0
    var hi = all.size - 1
    while (lo < hi) {
      val mid = (lo + hi + 1) / 2
      if (atOrBefore(all[mid])) lo = mid else hi = mid - 1
    }
    return lo
  }

  companion object {
    /**
     * Lays [text] out line by line with [softWrapBuilder]; a fold that runs past a line's end joins the lines it
     * covers.
     */
    fun build(
      text: Text,
      softWrapBuilder: SoftWrapBuilder,
      inlays: IntervalsQuery<*, Inlay> = Intervals.empty<Long, Inlay>(),
      inlayMeasurer: (Inlay) -> Float = { 0f },
      interlines: IntervalsQuery<*, Interline> = Intervals.empty<Long, Interline>(),
      folds: IntervalsQuery<*, Fold> = Intervals.empty<Long, Fold>(),
      foldsMeasurer: (Fold) -> Float = { 0f },
    ): LinesLayout {
      val chars = text.view().charSequence()
      val n = text.charCount
      fun nextLineStart(o: Long): Long = chars.indexOf('\n', o.toInt()).let { if (it < 0) n else it + 1L }
      val lines = ArrayList<Line>()
      var top = LineBasedHeight.ZERO
      var width = 0f
      var start = 0L
      while (true) {
        var end = nextLineStart(start)
        var lineFolds = folds.query(start, end).filter { it.from >= start && it.from < end }.toList()
        while (end < n && lineFolds.any { it.to >= end }) {
          end = nextLineStart(lineFolds.maxOf { it.to })
          lineFolds = folds.query(start, end).filter { it.from >= start && it.from < end }.toList()
        }
        val lastLine = end == n && (end == start || chars[end.toInt() - 1] != '\n')
        val softLines = softWrapBuilder.buildSoftLines(
          chars, inlays, inlayMeasurer, interlines, TextRange(start, end), lineFolds, foldsMeasurer, lastLine,
          Float.POSITIVE_INFINITY
        )
        var from = start
        softLines.forEachIndexed { i, soft ->
          val to = if (i == softLines.lastIndex) end else (from + soft.length).coerceIn(from, end)
          val height = LineBasedHeight.fromRatio(1f) + soft.lineSpacing
          lines.add(Line(lines.size.toLong(), from, to, top, height))
          top += height
          width = maxOf(width, soft.paragraphRightIndentation)
          from = to
        }
        if (lastLine) return LinesLayout(lines, width)
        start = end
      }
    }
  }
}

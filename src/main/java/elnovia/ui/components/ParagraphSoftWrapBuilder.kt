/*
 * Lays out one document range with Compose's text measurer to decide where it soft-wraps, with
 * inlays and folds stood in for by fixed-width placeholders. buildSoftLines collects placeholder
 * offsets and widths, masks folded characters, and calls paragraphForSubstring to get a layout
 * limited to the builder's width. It then either cuts one line at a finite target width or turns
 * each wrapped layout line into LineData through buildLine. The measurer and style are built once
 * per instance from the constructor values, and clone and wrappingChanged depend only on width.
 */
package elnovia.ui.components

import andel.intervals.Interval
import andel.intervals.IntervalsQuery
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.lines.LineData
import andel.lines.SoftWrapBuilder
import andel.lines.buildLine
import andel.lines.getLineInlays
import andel.text.TextRange
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.text.FontResources
import fleet.compose.theme.text.TextSpec

data class ParagraphSoftWrapBuilder(
  val width: Float,
  val textSpec: TextSpec,
  val fontFamilyResolver: FontFamily.Resolver,
  val fontResources: FontResources,
  val fontRasterSettings: FontRasterizationSettings,
  val density: Density,
) : SoftWrapBuilder {
  /**
   * A cache size of zero keeps no earlier layout results, so every call measures again.
   */
  private val textMeasurer = TextMeasurer(
    defaultFontFamilyResolver = fontFamilyResolver,
    defaultDensity = density,
    defaultLayoutDirection = LayoutDirection.Ltr,
    cacheSize = 0
  )

  /**
   * The style is used only for measuring, and colour does not change glyph metrics, so any fixed
   * colour works here.
   */
  private val textStyle: TextStyle = composeStyle(
    color = Color.Black,
    textSpec = textSpec,
    fontResources = fontResources,
    fontRasterizationSettings = fontRasterSettings
  )

  override fun buildSoftLines(
    text: CharSequence,
    inlays: IntervalsQuery<*, Inlay>,
    inlayMeasurer: (Inlay) -> Float,
    interlines: IntervalsQuery<*, Interline>,
    buildRange: TextRange,
    foldRanges: List<Interval<*, Fold>>,
    foldsMeasurer: (Fold) -> Float,
    lastLine: Boolean,
    targetWidth: Float
  ): List<LineData> {
    // inlays and folds both become placeholders of their measured width, ordered by offset
    val inlaysWidths = getLineInlays(
      inlays,
      buildRange,
      lastLine,
      foldRanges.asSequence()
    ).map { it.from to inlayMeasurer(it.data) }
      .toMutableList()
    // Fold entries are appended after the inlays, so the sort below is what interleaves the two
    // kinds.
    inlaysWidths.addAll(foldRanges.map { it.from to foldsMeasurer(it.data) })
    // The placeholder list must be sorted by offset: takeWhile stops at the first offset past the
    // range, and the loop in paragraphForSubstring appends text between consecutive placeholders.
    inlaysWidths.sortBy { it.first }

    val lines = mutableListOf<LineData>()
    // Each character inside a fold is overwritten with U+2060 in a copy of the text, so its length
    // and all offsets stay the same.
    val paragraph = paragraphForSubstring(
      if (foldRanges.isEmpty()) text else StringBuilder(text).apply { foldRanges.forEach { for (o in it.from until it.to) setCharAt(o.toInt(), '\u2060') } },
      buildRange.start,
      buildRange.end,
      inlaysWidths
    )
    // With a finite target, the first character whose left edge in dp reaches the target ends the
    // single line. For example, with a range start of 10, a cut at 15 and one placeholder at 12,
    // the length is 15 - 10 - 1 = 4.
    if (targetWidth < Float.POSITIVE_INFINITY) {
      // a single line cut at the first character reaching the target width
      for (offset in (buildRange.start until buildRange.end)) {
        val bounds = paragraph.multiParagraph.getBoundingBox((offset - buildRange.start).toInt())
        if (with(density) { bounds.left.toDp() }.value >= targetWidth) {
          return listOf(
            LineData(
              length = offset - buildRange.start - inlaysWidths.count { it.first < offset },
              lineSpacing = LineBasedHeight.ZERO,
              baselineDistance = LineBasedHeight.ZERO,
              paragraphRightIndentation = with(density) { bounds.right.toDp() }.value
            )
          )
        }
      }
      // If no character reaches the target, the whole range is one line, with its widest line's
      // intrinsic width as the right indentation.
      return listOf(
        LineData(
          length = buildRange.end - buildRange.start,
          lineSpacing = LineBasedHeight.ZERO,
          baselineDistance = LineBasedHeight.ZERO,
          paragraphRightIndentation = with(density) { paragraph.multiParagraph.maxIntrinsicWidth.toDp() }.value
        )
      )
    } else {

      // Line start and end are offsets into the layout text, and adding buildRange.start maps them
      // to document offsets for buildLine.
      for (paragraphLine in (0..<paragraph.lineCount)) {
        val start = paragraph.getLineStart(paragraphLine)
        val end = paragraph.getLineEnd(paragraphLine)
        val paragraphLineWidth = paragraph.multiParagraph.getLineWidth(paragraphLine)
        // Placeholders inside this line are layout characters only, so they come off the line
        // length below.
        val wrappedInlays = paragraph.layoutInput.placeholders.count { it.start >= start && it.start < end }
        val line =
          buildLine(
            interlines,
            foldRanges.asSequence(),
            start + buildRange.start,
            end + buildRange.start,
            with(density) { paragraphLineWidth.toDp() }.value,
            buildRange.end == text.length.toLong() && lastLine
          )
        if (wrappedInlays != 0) {
          lines.add(line.copy(length = line.length - wrappedInlays))
        } else {
          lines.add(line)
        }
      }
      // If the layout has no lines, the whole range falls back to one line that spans the
      // builder's full width.
      if (lines.isEmpty()) {
        lines.add(buildLine(interlines, foldRanges.asSequence(), buildRange.start, buildRange.end, width, lastLine = lastLine))
      }
      return lines
    }
  }

  /**
   * Builds layout text in which each placeholder adds one character. With startOffset 100 and
   * inlays at 103 and 107, the ranges are 3..4 and 8..9, because the first "P" shifts later text
   * by one. takeWhile keeps an inlay sitting exactly at nextLineStartOffset.
   */
  private fun paragraphForSubstring(
    text: CharSequence,
    startOffset: Long,
    nextLineStartOffset: Long,
    inlayWidths: List<Pair<Long, Float>>
  ): TextLayoutResult {
    val alternateText = "P"
    val placeholders = inlayWidths.takeWhile { it.first <= nextLineStartOffset }
      .mapIndexed { idx, inlay ->
        AnnotatedString.Range(
          item = Placeholder(
            width = inlay.second.sp,
            height = 0.sp,
            placeholderVerticalAlign = PlaceholderVerticalAlign.Center
          ),
          start = (inlay.first - startOffset).toInt() + idx,
          end = (inlay.first - startOffset).toInt() + idx + alternateText.length,
          tag = "p[$idx]"
        )
      }
    val annotatedString = buildAnnotatedString {
      var offset = startOffset.toInt()
      for ((idx, range) in placeholders.withIndex()) {
        // Removing the number of earlier placeholders and adding startOffset gives back the
        // placeholder's document offset.
        val documentOffset = range.start - idx + startOffset.toInt()
        // Newlines become spaces, which keeps the length the same but prevents forced breaks
        // inside the range.
        append(text.subSequence(offset, documentOffset).toString().replace('\n', ' '))
        appendInlineContent(range.tag, alternateText)
        offset = documentOffset
      }
      append(text.subSequence(offset, nextLineStartOffset.toInt()).toString().replace('\n', ' '))
    }
    return textMeasurer.measure(
      text = annotatedString,
      style = textStyle,
      placeholders = placeholders,
      constraints = Constraints(maxWidth = with(density) { width.dp.roundToPx() })
    )
  }

  /**
   * charWidth is ignored. The copy runs the property initialisers again, so it gets its own
   * measurer and style.
   */
  override fun clone(width: Float, charWidth: Float): SoftWrapBuilder {
    return this.copy(width = width)
  }

  /**
   * Only a change in width is reported, and charWidth has no effect.
   */
  override fun wrappingChanged(width: Float, charWidth: Float): Boolean {
    return this.width != width
  }
}

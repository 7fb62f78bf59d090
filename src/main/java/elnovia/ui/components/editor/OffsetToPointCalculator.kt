/*
 * Computes the on-screen point of one clamped document offset. It builds a throwaway editor
 * viewport that holds only the line containing that offset, then asks that viewport for the point.
 * The line's folds and inlay builders are gathered first and passed to the viewport keyed by the
 * line index, so the point takes them into account. Horizontal virtualization starts at the
 * offset's column.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

import fleet.compose.theme.density

import elnovia.ClosureContext
import elnovia.ElnoviaContext

internal class OffsetToPointCalculator(
  private val editorData: EditorData,
  private val offsetClamped: Long,
  private val focusState: (ClosureContext) -> FocusState?,
  private val monospacedFontMetrics: MonospacedFontMetrics,
  private val editorWidth: Dp
) : @Composable (ElnoviaContext) -> DpOffset {
  @Composable operator override fun invoke(context: ElnoviaContext): DpOffset {
    val line = editorData.linesLayout.line(offsetClamped)
    // This is the column within the line: offset 42 on a line starting at 30 gives column 12, so
    // xStart is twelve character widths in pixels.
    val columnStart = offsetClamped - line.from
    val density = context.density
    val horizontalVirtualizationMetrics =
      HorizontalVirtualizationMetrics(
        xStart = density.run { (monospacedFontMetrics.charWidth * columnStart.toInt()).toPx() },
        maxLineWidth = density.run { (monospacedFontMetrics.charWidth * 500).roundToPx() },
        approximatedCharWidth = density.run { monospacedFontMetrics.charWidth.toPx() }
      )
    // Flags whether this line is the document's last one; both the fold lookup and the inlay
    // builder lookup receive this flag.
    val lastLine = editorData.linesLayout.linesCount() - 1L == line.lineIdx
    val lineFolds = getLineFolds(editorData, line, lastLine)
    val lineInlayLayoutBuildersWithFolds =
      context.getLineInlayLayoutBuildersWithFolds(editorData, line, lastLine, lineFolds)
    // If the viewport cannot map the offset to a point, the result falls back to DpOffset.Zero.
    return context.editorViewport(
      focusState = focusState,
      editorData = editorData,
      lineHeight = monospacedFontMetrics.effectiveLineHeight,
      textWidth = editorWidth,
      visibleLines = editorData.linesLayout.lines(line.from).take(1),
      linesCount = editorData.linesLayout.linesCount(),
      horizontalVirtualization = horizontalVirtualizationMetrics,
      approximatedCharWidth = monospacedFontMetrics.charWidth,
      editorPadding = null,
      lineFolds = mapOf(line.lineIdx to lineFolds),
      lineInlayBuilders =
      mapOf(line.lineIdx to lineInlayLayoutBuildersWithFolds)
    )
      .offsetToPoint(offsetClamped) ?: DpOffset.Zero
  }
}

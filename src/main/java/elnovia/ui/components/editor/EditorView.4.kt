package elnovia.ui.components.editor

import andel.intervals.Interval
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Line
import andel.lines.getInlayOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.resolveFontMetrics
import fleet.compose.theme.theme
import elnovia.ID
import elnovia.ElnoviaContext
import elnovia.memo
import elnovia.scope
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LayoutContext
import elnovia.ui.core.Overlay
import elnovia.ui.core.OverlayData
import elnovia.ui.core.OverlayHostKey
import elnovia.ui.core.PlacementContext
import elnovia.ui.core.boundary
import elnovia.ui.core.collectLayoutBuilder
import elnovia.ui.core.placement
import elnovia.ui.withModifier

@Composable
private fun LayoutContext.editorOverlay(
  overlayHostKey: OverlayHostKey,
  overrideInputMethodHandler: InputMethodHandler?,
  editorModel: EditorModel,
  focusTargetScope: FocusTargetScope,
  inputMethodFocusNode: FocusNode.Transparent,
  editorId: EditorID,
  editorData: EditorData,
  editorViewport: EditorViewport,
  placementBlock: PlacementContext.(OverlayData) -> Unit,
) {
  scope(overlayHostKey) {
    overlay(
      Overlay(
        id = ID(),
        overlayHostKey = overlayHostKey,
      ) { overlayData ->
        placement {
          editorOverlayPlacement(overrideInputMethodHandler, editorModel, focusTargetScope, inputMethodFocusNode,
                                 overlayData, placementBlock, editorId, editorData, editorViewport)
        }
      },
    )
  }
}

// Each fold becomes an inlay placed after the last inlay at or before the fold start;
// folds starting inside the previously emitted fold are skipped.
private fun addFoldsToInlays(lineFolds: Sequence<Interval<*, Fold>>,
                             inlays: MutableList<Interval<*, Inlay>>) {
  var lastEmittedFold: Interval<*, *>? = null
  lineFolds.forEach { fold ->
    if (fold.from >= (lastEmittedFold?.to ?: -1L)) {
      // indexOfLast gives -1 when no inlay sits at or before the fold, so the fold goes first.
      // With inlay offsets [2, 5, 9], a fold at 5 lands at index 2, after the inlay at 5.
      val insert = inlays.indexOfLast { it.getInlayOffset() <= fold.from }
      inlays.add(insert + 1,
                 Interval<Long, Inlay>(id = -(fold.id as Long),
                                       from = fold.from,
                                       to = fold.to,
                                       greedyLeft = fold.greedyLeft,
                                       greedyRight = fold.greedyRight,
                                       data = FoldInlay(fold.data)))
      lastEmittedFold = fold
    }
  }
}

fun getLineFolds(newEditorData: EditorData, line: Line, lastLine: Boolean): Sequence<Interval<Long, Fold>> =
  newEditorData.folds.query(line.from, (line.to - 1).coerceAtLeast(line.from))
    .filter { it.from >= line.from && (it.from < line.to || lastLine) }
    .sortedBy(Interval<*, Fold>::from)

@Composable
private fun ElnoviaContext.collectLineInlayLayoutBuilders(newEditorData: EditorData,
                                                        inlays: List<Interval<*, Inlay>>): List<Pair<Interval<*, Inlay>, LayoutBuilder>> {
  val textSpec = editorTextSpec()
  val alignSymbolsByGrid = newEditorData.meta.contains(AlignSymbolsByGrid)
  val decorationFallbackColor = theme[ThemeKeys.textPrimary]
  return inlays.map { inlayInterval ->
    inlayInterval to scope(inlayInterval.id as Any) {
      val monospacedFontMetrics = memo {
        if (alignSymbolsByGrid)
          gridAlignedMonospacedEditorFontMetrics()
        else
          paragraphMonospacedEditorFontMetrics()
      }
      collectLayoutBuilder {
        val renderer = newEditorData.inlayRenderer
        val inlayDecoration = if (!inlayInterval.data.breaksDecorations) {
          run {
            // Only markup strictly around the offset decorates the inlay. Ranges that start or end
            // at it are dropped, and the last decorated attribute wins.
            newEditorData.markup.query(inlayInterval.getInlayOffset(), inlayInterval.getInlayOffset())
              .filter { it.from < inlayInterval.getInlayOffset() && inlayInterval.getInlayOffset() < it.to }
              .toList().let { it.overlapsToAttributes(theme) }.lastOrNull {
                it.second.decoration != null
              }
          }
        }
        else
          null
        // Fold inlays never get the markup decoration.
        if (inlayDecoration != null && inlayInterval.data !is FoldInlay) {
          val fontMetrics = resolveFontMetrics(textSpec.fontSpec)
          withModifier(
            Modifier.drawBehind {
              drawInlayDecoration(
                fontMetrics,
                monospacedFontMetrics,
                inlayDecoration,
                inlayInterval,
                decorationFallbackColor)
            },
          ) {
            renderer(inlayInterval.data)
          }
        }
        else if (inlayInterval.data is FoldInlay) {
          val foldInlay = inlayInterval.data as FoldInlay
          boundary {
            renderer(foldInlay)
          }
        }
        else renderer(inlayInterval.data)
      }
    }
  }
}

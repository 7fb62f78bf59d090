/*
 * Turns the editor's pending scroll command into a scroll of the enclosing scroll target. Both
 * ends of the command's offset range are mapped to points and joined into a rectangle. That
 * rectangle goes to scrollTo with the command's kinds, animation flag, timestamp and authors.
 * ScrollTimestampUpdate is passed as the onApplied callback to record the command's timestamp, and
 * that stored value is what stops the same command from being applied again.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.ScrollTarget

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.readNonReactive
import elnovia.ui.core.scrollTo

internal class ScrollCommandApplier(
  private val editorData: State<EditorData>,
  private val viewport: State<EditorViewport>,
  private val lastScrollCommandTimestamp: StateCell<Long>,
  private val focusState: (ClosureContext) -> FocusState?,
  private val monospacedFontMetrics: MonospacedFontMetrics,
  private val editorWidth: Dp,
  private val scrollTarget: ScrollTarget
) : @Composable (ElnoviaContext) -> Unit {
  @Composable operator override fun invoke(boundary: ElnoviaContext) {
    val editorData = editorData.value
    val viewport = viewport.value
    val scrollCommand = editorData.scrollCommand
    // The stored timestamp is read without subscribing, and only strictly newer commands pass.
    // With 7 stored, a command stamped 8 is applied, while one stamped 7 is skipped.
    if (scrollCommand !== null &&
      (scrollCommand.timestamp > lastScrollCommandTimestamp.readNonReactive())) {
      val startPoint =
        boundary.offsetToXY(
          scrollCommand.startOffset,
          focusState,
          editorData,
          viewport,
          monospacedFontMetrics,
          editorWidth
        )
      val endPoint =
        boundary.offsetToXY(
          scrollCommand.endOffset,
          focusState,
          editorData,
          viewport,
          monospacedFontMetrics,
          editorWidth
        )
      // The rectangle is widened by 8 dp on each side and extended one line height below the end
      // point, so the whole last line of the range is included.
      boundary.scrollTo(
        target = scrollTarget,
        density = boundary.getCurrent(LocalDensity),
        boundary = DpRect(startPoint.x - 8.dp,
                          startPoint.y,
                          endPoint.x + 8.dp,
                          endPoint.y + monospacedFontMetrics.effectiveLineHeight),
        xKind = scrollCommand.xKind(monospacedFontMetrics),
        yKind = scrollCommand.yKind(monospacedFontMetrics),
        animate = scrollCommand.animate,
        timestamp = scrollCommand.timestamp,
        author = scrollCommand.author,
        expectedAuthor = scrollCommand.expectedAuthor,
        onApplied = ScrollTimestampUpdate(lastScrollCommandTimestamp, scrollCommand)
      )
    }
  }
}

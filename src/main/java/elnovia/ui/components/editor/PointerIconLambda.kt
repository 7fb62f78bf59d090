/*
 * Picks the mouse cursor for the editor: a hand while a hyperlink is hovered or the hover data
 * reports errors, and a text cursor otherwise. Hyperlinks are checked first, so the hover data is
 * read only when none are hovered.
 */
package elnovia.ui.components.editor

import andel.intervals.Interval

import androidx.compose.ui.input.pointer.PointerIcon

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.components.editor.MarkupData

internal class PointerIconLambda(
  private val hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>>,
  private val hoverDataState: StateCell<EditorHoverData?>
) : Function1<ElnoviaContext, PointerIcon> {
  operator override fun invoke(context: ElnoviaContext): PointerIcon {
    return if (context.read(hoveredHyperlinkIntervals).isNotEmpty()) {
      PointerIcon.Hand
    } else if (context.read(hoverDataState).hasErrors()) {
      PointerIcon.Hand
    } else {
      PointerIcon.Text
    }
  }
}

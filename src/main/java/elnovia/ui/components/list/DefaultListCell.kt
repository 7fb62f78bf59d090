/*
 * Renders one list row: a full-width rounded background in the item's fill colour, with horizontal
 * padding, then the text, then trailing content pushed to the end by a weighted spacer.
 */
package elnovia.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.cellTextWithHighlighter
import fleet.compose.theme.components.itemCellColors

import elnovia.ElnoviaContext
import elnovia.ui.withModifier

/** Height of a one-line list row. */
val defaultListCellHeight: Dp = 24.dp

/**
 * A list row with [itemText] in the item-cell colours of [opts] (the speed-search match
 * highlighted) and [trailingContent] at its end.
 */
@Composable
fun ElnoviaContext.defaultListCell(
  itemText: String,
  opts: ListItemOpts,
  trailingContent: @Composable ElnoviaContext.() -> Unit = {},
  modifier: Modifier = Modifier,
) {
  val colors = itemCellColors(opts)
  withModifier(modifier.fillMaxWidth().background(colors.fill, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The matcher gives a range of matched characters, or null; with no matcher or no match, the
      // row shows plain text.
      val match = opts.matcher?.invoke(itemText)
      if (match != null) {
        // The range's last index is inclusive, so last + 1 is passed as the exclusive end.
        cellTextWithHighlighter(itemText, match.first, match.last + 1, colors)
      }
      else {
        UiText(itemText, color = colors.text)
      }
      // Takes all the free width, pushing trailingContent to the right edge.
      Spacer(Modifier.weight(1f))
      trailingContent()
    }
  }
}

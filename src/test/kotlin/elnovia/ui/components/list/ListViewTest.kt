/*
 * Drives a list view through the harness and checks it by tracked bounds and sampled pixels. Each
 * row cell records its window bounds under its own item, so a test can click a row, read the
 * colour just inside its edge, and tell whether the row is laid out at all. The first test covers
 * clicking, moving by keys with scrolling, confirming and speed search. The second follows the row
 * that the cell function last drew as the cursor while keys, and the model's focused-index cell,
 * move the cursor past a row that cannot be selected.
 */
package elnovia.ui.components.list

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import elnovia.StateCell
import elnovia.state
import elnovia.ui.components.textInputModel
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ListViewTest {
  private val b = Bounds()

  /** Rows in item-cell colours; a click selects; keys move the cursor, which scrolls into view; Enter confirms; speed search filters. */
  @Test
  fun listNavigationSearchAndConfirm() {
    var confirmed: String? = null
    ui({
      // Thirty rows of 20 dp in a view 100 dp tall leave room for about five rows, so the cursor
      // can only reach row 12 if the list scrolls.
      val model = listModel((0 until 30).map { "row $it" }, ListOptions(speedSearchOptions = SpeedSearchOptions.Custom(state { false })),
        onConfirm = { confirmed = it }) { item, opts -> defaultListCell(item, opts, modifier = Modifier.height(20.dp).track(b, item)) }
      ListView(model, Modifier.size(150.dp, 100.dp).track(b, "list"))
    }) {
      val list = b["list"]
      click(b["row 2"])
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundFocused], edge(b["row 2"], 3)))
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundDefault], edge(b["row 3"], 3)))
      repeat(10) { key(Key.DirectionDown) }
      // Ten Down presses from row 2 end on row 12. The one-pixel slack allows for fractional
      // bounds at the view's top and bottom.
      assertTrue(b["row 12"].top >= list.top - 1 && b["row 12"].bottom <= list.bottom + 1, "${b["row 12"]} in $list")
      key(Key.Enter)
      assertEquals("row 12", confirmed)
      // Typing starts speed search. Filtering by "25" leaves row 25, so row 3 is no longer
      // composed and its tracked bounds are removed.
      type("25")
      val query = lightTheme[ThemeKeys.searchMatchBackground]
      assertTrue(near(query, pixel(list.left.toInt() + 2, list.top.toInt() + 2)), "the query shows at the top")
      // The point 40 px down lies below the first line, so the match colour must not reach it.
      assertFalse(near(query, pixel(list.left.toInt() + 2, list.top.toInt() + 40)), "the query is one line high")
      assertFalse(b.has("row 3"))
      assertTrue(b.has("row 25"))
      key(Key.Enter)
      assertEquals("row 25", confirmed)
    }
  }

  /** The cursor skips rows that cannot be selected, also when a field moves it; Home and End go to the ends. */
  @Test
  fun cursorSkipsUnselectableRows() {
    // Set by the cell function each time it composes the row that has the cursor, so it names the
    // cursor row of the latest frame.
    var cursor = ""
    var fieldCursor: StateCell<Int>? = null
    ui({
      val field = SpeedSearchOptions.Custom(state { false }, textInputModel(initialContent = "").state)
      val model = listModel(listOf("a", "-", "b", "c"), ListOptions(speedSearchOptions = field), selectableFn = { it != "-" }) { item, opts ->
        if (opts.isCursor) cursor = item
        defaultListCell(item, opts, modifier = Modifier.height(20.dp).track(b, item))
      }
      ListView(model, Modifier.size(150.dp, 100.dp))
      // Captured from inside the composition so that the test body can move the cursor the way a
      // field would.
      fieldCursor = model.focusedIndexCell
    }) {
      click(b["a"])
      key(Key.DirectionDown)
      assertEquals("b", cursor)
      key(Key.MoveEnd)
      assertEquals("c", cursor)
      key(Key.MoveHome)
      key(Key.DirectionDown)
      key(Key.DirectionUp)
      assertEquals("a", cursor)
      key(Key.DirectionDown)
      // From "b" at index 2, setting index 1 is a move up onto "-". The list resolves it by
      // skipping further up, to "a".
      fieldCursor!!.update { 1 }
      update()
      assertEquals("a", cursor, "the field's Up onto an unselectable row skips it upward")
    }
  }
}

/*
 * Exercises ComboBox with a list model over four names. Clicking opens the popup list, typing
 * filters it, the arrow keys move the cursor, a click or Enter confirms, and with no room below
 * the field the list opens above it. The row renderer records the cursor row and tracks each row's
 * bounds, so b.has(item) tells whether that row was laid out and cursor shows which row was last
 * drawn as current. items is state, so the second test can open the list empty and add rows
 * afterwards.
 */
package fleet.compose.theme.components.combobox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.ui.components.list.ListOptions
import elnovia.ui.components.list.listModel
import elnovia.ui.components.textInputModel
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import fleet.compose.theme.components.UiText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComboBoxTest {
  private val b = Bounds()
  /**
   * Mutable state, so replacing the list recomposes the combo box with the new rows.
   */
  private val items = mutableStateOf(listOf("apple", "apricot", "banana", "cherry"))
  private var cursor: String? = null
  private var confirmed: String? = null

  @Composable
  private fun ElnoviaContext.combo() {
    val list = listModel(items.value, ListOptions(confirmOnClick = true), onConfirm = { confirmed = it }) { item, opts ->
      if (opts.isCursor) cursor = item
      Box(Modifier.fillMaxWidth().height(20.dp).track(b, item)) { UiText(item) }
    }
    ComboBox(textInputModel(initialContent = ""), list, Modifier.width(200.dp).track(b, "box"))
  }

  /** The list opens under the field; typing filters it; Up/Down move the cursor and wrap; a click or Enter confirms; the arrow toggles. */
  @Test
  fun comboBoxFiltersNavigatesAndConfirms() {
    ui({ combo() }, height = 300) {
      val box = b["box"]
      // 12 px in from the right edge is taken as the arrow, and 20 px from the left as the text
      // field.
      click(box.right - 12, box.top + 12)
      assertTrue(b.has("cherry"), "the first click on the arrow of an unfocused box opens the list")
      click(box.left + 20, box.top + 12)
      assertTrue(b.has("cherry"))
      // The first row must start at least 20 px below the box top, that is, under the field.
      assertTrue(b["apple"].top >= box.top + 20)
      type("ap")
      assertFalse(b.has("banana"))
      assertTrue(b.has("apricot"))
      // After typing "ap" only apple and apricot remain, and the cursor is on the first of them.
      assertEquals("apple", cursor)
      key(Key.DirectionDown)
      assertEquals("apricot", cursor)
      // From apricot, the first Up goes to apple and the second wraps to the last row, which among
      // two rows is apricot again.
      key(Key.DirectionUp)
      key(Key.DirectionUp)
      assertEquals("apricot", cursor)
      click(b["apple"])
      assertEquals("apple", confirmed)
      // Confirming closes the list.
      assertFalse(b.has("apple"))
      click(box.right - 12, box.top + 12)
      assertTrue(b.has("apple"))
      click(box.right - 12, box.top + 12)
      assertFalse(b.has("apple"))
      // The third arrow click reopens the list with the cursor back on apple. The "ap" filter
      // still holds, so two Downs wrap back to apple.
      click(box.right - 12, box.top + 12)
      assertEquals("apple", cursor)
      key(Key.DirectionDown)
      key(Key.DirectionDown)
      assertEquals("apple", cursor, "Down on the last row wraps to the first")
      key(Key.DirectionDown)
      // One Down moves to apricot, and Enter confirms it.
      key(Key.Enter)
      assertEquals("apricot", confirmed)
    }
  }

  /** With no room below the field, the list opens above it; rows of a list passed later show. */
  @Test
  fun listOpensAboveWithoutRoomBelow() {
    val all = items.value
    items.value = emptyList()
    // The 150 dp spacer pushes the field far enough down that the list has no room below it; the
    // list opens while it has no rows.
    ui({ Column { Spacer(Modifier.height(150.dp)); combo() } }) {
      click(b["box"].left + 20, b["box"].top + 12)
      items.value = all
      // Recomposes with the restored rows before their bounds are read.
      update()
      // The last row must end above the field's top, with 1 px of tolerance.
      assertTrue(b["cherry"].bottom <= b["box"].top + 1, "${b["cherry"]} above ${b["box"]}")
    }
  }
}

/*
 * UI tests for Dropdown and SimpleDropdown, drawn by the ui harness and measured through Bounds,
 * which records each tracked element by name. The rows are "item 1" to "item 12". b.has("item 1")
 * works as the open check because that row is tracked only while the list is shown.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import elnovia.state
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DropdownTest {
  private val b = Bounds()
  /**
   * Twelve items, more than the eight rows the open list may show, so the height cap is exercised.
   */
  private val items = (1..12).map { "item $it" }

  /** A click opens the list below the button (at least as wide, at most 8 rows); Enter or a click picks; Escape or an outside click closes. */
  @Test
  fun dropdownOpensPicksAndCloses() {
    val selected = mutableStateOf("item 1")
    ui({
      Dropdown(items, selected.value, Modifier.padding(10.dp).width(150.dp).track(b, "button"), onSelect = { selected.value = it },
        selectedItemFn = { UiText(selected.value) },
        renderFn = { item, _ -> Box(Modifier.fillMaxWidth().height(20.dp).track(b, item)) { UiText(item) } })
    }, height = 400) {
      val button = b["button"]
      assertTrue(near(lightTheme[ThemeKeys.dropdownBackgroundDefault], edge(button, 3)))
      assertFalse(b.has("item 1"))
      click(button)
      val first = b["item 1"]
      // The list must start at the button's bottom, with 1 px slack, and be no narrower than the
      // button, with 4 px slack.
      assertTrue(first.top >= button.bottom - 1 && first.width >= button.width - 4, "$first under $button")
      // This point lies well below eight rows from the first item, so it stays white only if the
      // list is capped instead of showing all twelve items.
      assertEquals(Color.White, pixel(first.left.toInt() + 5, (first.top + 8 * 24 + 30).toInt()))
      // Down moves the highlight from the current "item 1" to "item 2", and Enter then picks it
      // and closes the list.
      key(Key.DirectionDown)
      key(Key.Enter)
      assertEquals("item 2", selected.value)
      assertFalse(b.has("item 1"))
      click(button)
      click(b["item 3"])
      assertEquals("item 3", selected.value)
      assertFalse(b.has("item 1"))
      click(button)
      key(Key.Escape)
      assertFalse(b.has("item 1"))
      click(button)
      // A click far from both the button and the list, near the bottom of the 400-high window,
      // must close it.
      click(290f, 390f)
      assertFalse(b.has("item 1"))
    }
  }

  /** The simple dropdown draws no background of its own and shows the selection from its cell. */
  @Test
  fun simpleDropdownIsTransparent() {
    ui({ SimpleDropdown(items, state { "item 4" }, size = DropdownSize.DEFAULT) }) {
      assertEquals(Color.White, pixel(2, 10))
      // Pixel (2, 10) staying white shows that no background was drawn, while dark pixels in the
      // top-left band show the "item 4" text from the state cell.
      assertTrue(pixels(Rect(0f, 0f, 100f, 20f)) { it.red < 0.5f }.isNotEmpty())
    }
  }

  /** With no room below the button, the list opens above it. */
  @Test
  fun listOpensAboveWithoutRoomBelow() {
    ui({
      Column {
        Spacer(Modifier.height(170.dp))
        Dropdown(items.take(3), "item 1", Modifier.track(b, "button"), onSelect = {}, selectedItemFn = { UiText("item 1") },
          renderFn = { item, _ -> Box(Modifier.fillMaxWidth().height(20.dp).track(b, item)) { UiText(item) } })
      }
    }) {
      click(b["button"])
      // The 170 dp spacer pushes the button down far enough that three 20 dp rows do not fit under
      // it, so the last row must end at or above the button's top.
      assertTrue(b["item 3"].bottom <= b["button"].top + 1, "${b["item 3"]} above ${b["button"]}")
    }
  }
}

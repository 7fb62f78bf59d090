/*
 * Drives menu components with simulated pointer input and checks the results by pixels and by the
 * side effects of the callbacks. menuItemsAndSubmenu builds a three-row menu and derives each
 * row's centre from the tracked menu rectangle. It clicks the action and checkbox rows, then
 * hovers the group row and polls until its submenu is drawn to the right. contextMenuAtClickPoint
 * checks that a right-click opens a menu at the pointer and that choosing its item closes it.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import elnovia.ui.withModifier
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MenuTest {
  private val b = Bounds()

  /** Rows with icon, text and shortcut; a click runs an action; a checkbox item toggles; hovering a group opens its submenu after the delay; choosing its item closes it. */
  @Test
  fun menuItemsAndSubmenu() {
    var ran = ""
    val checked = mutableStateOf(false)
    ui({
      withModifier(Modifier.track(b, "menu")) {
        Menu(buildMenu(
          MenuItem.Action("Run", shortcut = "Ctrl+R", onClick = { ran += "run" }, icon = ThemeKeys.sync),
          MenuItem.CheckboxAction("Check", { checked.value }, { checked.value = it }),
          MenuItem.Group("More", listOf(MenuItem.Action("Inner", onClick = { ran += "inner" })), icon = ThemeKeys.sync),
        ), submenuDelayMs = 300)
      }
    }, width = 400) {
      val menu = b["menu"]
      // Assumes 4 px of padding above and below and three equal rows. For a menu 68 px tall, row
      // is 20 and rowY(1) is top + 4 + 20 + 10 = top + 34.
      val row = (menu.height - 8) / 3
      fun rowY(i: Int) = menu.top + 4 + row * i + row / 2
      // The area from 16 px past the menu's right edge, where the submenu must appear; it stays
      // all white while no submenu shows.
      val right = Rect(menu.right + 16, menu.top, 400f, 200f)
      // The shortcut text near the right end of the first row must show as dark pixels, with red
      // below 0.6.
      assertTrue(pixels(Rect(menu.right - 60, rowY(0) - 5, menu.right - 4, rowY(0) + 5)) { it.red < 0.6f }.isNotEmpty())
      click(menu.left + 30, rowY(0))
      assertEquals("run", ran)
      click(menu.left + 30, rowY(1))
      assertTrue(checked.value)
      click(menu.left + 30, rowY(1))
      assertFalse(checked.value)
      move(menu.left + 30, rowY(2))
      // Right after the hover nothing is drawn there yet, because the 300 ms delay has not passed.
      assertTrue(pixels(right) { it != Color.White }.isEmpty())
      var waited = 0
      // Polls in 50 ms steps, at most 40 times. A final waited of 3 or more means about 150 ms or
      // more went by, so the submenu did not open at once.
      while (pixels(right) { it != Color.White }.isEmpty() && waited < 40) { Thread.sleep(50); update(1); waited++ }
      assertTrue(waited in 3 until 40, "submenu after ${waited * 50} ms")
      // Clicks 30 px into the submenu at the group row's height, where its single item is
      // expected.
      click(menu.right + 30, rowY(2))
      assertEquals("runinner", ran)
      assertTrue(pixels(right) { it != Color.White }.isEmpty(), "choosing a submenu item closes the submenu")
    }
  }

  /** A right-click opens the context menu at the point; choosing an item runs it and closes the menu. */
  @Test
  fun contextMenuAtClickPoint() {
    var ran = false
    ui({
      contextMenu({ ctx, _ -> ctx.Menu(buildMenu(MenuItem.Action("Go", onClick = { ran = true }))) }) {
        Box(Modifier.size(250.dp, 150.dp))
      }
    }) {
      // The menu is expected just below and to the right of the right-click point (50, 40).
      val at = Rect(60f, 50f, 100f, 60f)
      assertTrue(pixels(at) { it != Color.White }.isEmpty())
      rightClick(50f, 40f)
      assertTrue(pixels(at) { it != Color.White }.isNotEmpty())
      // Nothing may be drawn above and to the left of the click point, so the menu opens at the
      // point and not elsewhere.
      assertTrue(pixels(Rect(10f, 10f, 45f, 35f)) { it != Color.White }.isEmpty())
      click(70f, 55f)
      assertTrue(ran)
      assertTrue(pixels(at) { it != Color.White }.isEmpty())
    }
  }
}

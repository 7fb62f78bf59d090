/*
 * Draws one tab label per tab state in a row over a magenta background, and checks the pixel just
 * inside each label's corner against the theme's list-item colours. It then compares the darkest
 * pixel of the selected label with that of the default label, to check that the selected label's
 * text is drawn darker.
 */
package elnovia.ui.components.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.Ui
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TabLabelTest {
  private val b = Bounds()

  /** The luminance of the darkest pixel in [r]. */
  private fun Ui.darkest(r: Rect): Float = pixels(r) { true }.minOf { (x, y) -> pixel(x, y).let { (it.red + it.green + it.blue) / 3 } }

  /** The name drawn in the colours of the tab's state. */
  @Test
  fun tabLabelColoursFollowState() {
    ui({
      Row(Modifier.background(Color.Magenta)) {
        TabState.entries.forEach { tabLabel("Tab", it, Modifier.track(b, it)) }
      }
    }) {
      // The default tab paints no background of its own, so the row's magenta shows one pixel
      // inside its corner.
      assertEquals(Color.Magenta, pixel(b[TabState.Default].left.toInt() + 1, b[TabState.Default].top.toInt() + 1))
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundHovered], pixel(b[TabState.Hovered].left.toInt() + 1, b[TabState.Hovered].top.toInt() + 1)))
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundSelected], pixel(b[TabState.Selected].left.toInt() + 1, b[TabState.Selected].top.toInt() + 1)))
      assertTrue(darkest(b[TabState.Selected]) < darkest(b[TabState.Default]) - 0.05f, "primary text is darker than secondary")
    }
  }
}

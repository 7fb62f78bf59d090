/*
 * Checks split views by placing two tracked boxes in their parts and moving the splitter with
 * harness drags. A shared width state lets a test resize the view in the middle of the test and
 * call update. The tests then see how each stretch policy shares the new length: by ratio, or by
 * keeping one part's length fixed.
 */
package elnovia.ui.components.split

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SplitViewTest {
  private val b = Bounds()
  /**
   * Read inside the composition, so writing it and calling update recomposes the view at the new
   * size. The vertical test uses it as the view's height.
   */
  private val width = mutableStateOf(202.dp)

  private fun SplitContext.parts() {
    first { Box(Modifier.fillMaxSize().track(b, "first")) }
    second { Box(Modifier.fillMaxSize().track(b, "second")) }
  }

  /** Two panes and a splitter of the preset's look; a drag moves it and the ratio holds when the view is resized. */
  @Test
  fun splitterDragsByRatio() {
    ui({ splitView(SplitDirection.HORIZONTAL, StretchPolicy.Ratio(0.5f), modifier = Modifier.size(width.value, 100.dp)) { parts() } },
      width = 500) {
      // At 202 px with ratio 0.5 and a 2 px splitter, the first pane is 100 px, the splitter
      // covers 100 to 102 px, and the second pane starts at 102 px.
      assertEquals(100f, b["first"].width)
      assertEquals(102f, b["second"].left)
      assertTrue(near(lightTheme[ThemeKeys.backgroundPrimary], pixel(101, 50)))
      drag(101f, 50f, 151f, 50f)
      // Dragging from 101 px to 151 px moves the splitter 50 px. The tolerance allows for the
      // stepped drag.
      assertEquals(150f, b["first"].width, 4f)
      // This is the first pane's share of the 200 px the panes have. At 402 px the panes have 400
      // px, so the first pane should keep the same share of 400.
      val ratio = b["first"].width / 200f
      width.value = 402.dp
      update()
      assertEquals(400f * ratio, b["first"].width, 2f)
    }
  }

  /** A part-preserving split keeps the first part's length when the view is resized; a drag sets it. */
  @Test
  fun partPreserveKeepsLength() {
    ui({
      partPreserveSplitView(SplitDirection.VERTICAL, StretchPolicy.PartPreserve(40.dp), modifier = Modifier.size(100.dp, width.value)) { parts() }
    }, height = 500) {
      assertEquals(40f, b["first"].height)
      width.value = 300.dp
      update()
      assertEquals(40f, b["first"].height)
      // The drag starts on the splitter just below the 40 px part and ends 40 px lower, so the
      // first part becomes about 80 px.
      drag(50f, 41f, 50f, 81f)
      assertEquals(80f, b["first"].height, 4f)
    }
  }

  /** Drags stay within the view; a preserved second part keeps its length and the first takes the rest. */
  @Test
  fun dragClampsAndSecondPartPreserves() {
    ui({
      partPreserveSplitView(SplitDirection.HORIZONTAL, StretchPolicy.PartPreserve(50.dp, preserveFirst = false),
        modifier = Modifier.size(width.value, 100.dp)) { parts() }
    }, width = 500) {
      // The second part keeps 50 px, so at 202 px the first part gets 202 − 50 − 2 = 150 px, and
      // at 302 px it gets 250 px.
      assertEquals(150f, b["first"].width)
      width.value = 302.dp
      update()
      assertEquals(250f, b["first"].width)
      // Dragging to the far edge stops at 302 − 2 = 300 px, and dragging to 0 stops at 0.
      drag(251f, 50f, 499f, 50f)
      assertEquals(300f, b["first"].width)
      drag(301f, 50f, 0f, 50f)
      assertEquals(0f, b["first"].width)
    }
  }
}

/*
 * Exercises scroll on a 100 × 100 dp viewport over ten 80 × 50 dp stripes, 500 high, with even
 * stripes red and odd ones blue, so the maximum position is 400. The ScrollState cell and the
 * ScrollTarget are captured into fields during composition, so the test body can read the position
 * and call scrollTo. Pixels near the top and bottom edges show whether the magenta fades are
 * drawn.
 */
package elnovia.ui.components

import andel.editor.EditorScrollKind
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.state
import elnovia.ui.core.ScrollState
import elnovia.ui.core.scrollTo
import elnovia.ui.testing.ui
import fleet.compose.theme.components.ScrollTarget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class ScrollTest {
  private lateinit var state: StateCell<ScrollState>
  private lateinit var target: ScrollTarget

  /** The wheel scrolls content larger than the viewport (clamped); fades show where more content is; the scrollbar drags; scrollTo shows a target. */
  @Test
  fun scrollContainer() {
    ui({
      state = state { ScrollState() }
      scroll(modifier = Modifier.size(100.dp, 100.dp), scrollState = state, fadeOptions = FadeOptions(Color.Magenta, 10.dp)) {
        ScrollTarget {
          target = this
          Column { repeat(10) { Box(Modifier.size(80.dp, 50.dp).background(if (it % 2 == 0) Color.Red else Color.Blue)) } }
        }
      }
    }) {
      // The vertical scroll position, read fresh from the state cell at each call.
      fun y() = state.value.position.y.value
      assertEquals(Color.Red, pixel(10, 30))
      // At position 0 the top row is plain red, so no top fade is drawn yet, while the bottom fade
      // hides the red at y 98.
      assertEquals(Color.Red, pixel(10, 1))
      assertNotEquals(Color.Red, pixel(10, 98))
      wheel(50f, 50f, 1f)
      assertEquals(40f, y())
      // After one wheel step the position is 40, so window y 30 shows content y 70, inside the
      // blue second stripe.
      assertEquals(Color.Blue, pixel(10, 30))
      assertNotEquals(Color.Red, pixel(10, 1))
      wheel(50f, 50f, 100f)
      // The position clamps at 500 − 100 = 400. There y 98 shows content y 498 in the blue tenth
      // stripe, and no bottom fade remains.
      assertEquals(400f, y())
      assertEquals(Color.Blue, pixel(10, 98))
      assertNotEquals(Color.White, pixel(97, 95))
      drag(97f, 95f, 97f, 55f)
      // The content is five times the viewport, so dragging the thumb up 40 px should move the
      // position back by about 200, from 400 to 200.
      assertEquals(200f, y(), 10f)
      // Requests the 50-high rect starting at top, with author "me" and the given expected author,
      // at density 1 so that dp equal px.
      fun scrollTo(top: Int, expectedAuthor: Any?) = ElnoviaContext.scrollTo(target, Density(1f),
        DpRect(0.dp, top.dp, 80.dp, (top + 50).dp), EditorScrollKind.Smallest, EditorScrollKind.Smallest, false, 1L, "me", expectedAuthor) {}
      scrollTo(120, null)
      update()
      // From 200 the rect 120–170 lies above the view, and the smallest scroll aligns its top,
      // giving 120.
      assertEquals(120f, y())
      scrollTo(300, "someone else")
      update()
      // A request whose expected author is not "me" leaves the position unchanged.
      assertEquals(120f, y())
      scrollTo(300, "me")
      update()
      // From 120 the rect 300–350 lies below the view, so the smallest scroll puts its bottom at
      // the viewport's bottom: 350 − 100 = 250.
      assertEquals(250f, y())
    }
  }
}

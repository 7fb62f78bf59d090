/*
 * Checks resizable and draggableArea with simulated drags inside fixed containers. The first test
 * drags the right border, the bottom border and the corner of a 100×60 box in a 200×150 container,
 * and expects the size to follow the pointer but stop at the container. The second checks that a
 * centred box with a horizontal grow axis grows to both sides. The third checks the callbacks and
 * the positions that draggableArea reports.
 */
package fleet.compose.theme.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import elnovia.ui.withModifier
import fleet.compose.theme.Edge
import fleet.util.EnumSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ResizableTest {
  private val b = Bounds()

  /** Dragging a border or corner resizes, clamped to the container. */
  @Test
  fun bordersAndCornerResizeWithinContainer() {
    ui({
      Box(Modifier.size(200.dp, 150.dp)) {
        resizable(EnumSet(listOf(Edge.Right, Edge.Bottom)), Modifier.track(b, "box")) {
          Box(Modifier.size(100.dp, 60.dp).background(Color.Red))
        }
      }
    }) {
      // Grabs the right border 1 px inside, at x 99, and drags 40 px, so the width becomes 100 +
      // 40 = 140.
      drag(99f, 30f, 139f, 30f)
      assertEquals(140f, b["box"].width, 3f)
      // Grabs the bottom border the same way, at y 59, and drags 30 px, so the height becomes 60 +
      // 30 = 90.
      drag(70f, 59f, 70f, 89f)
      assertEquals(90f, b["box"].height, 3f)
      // Drags the corner well past the container, to (290, 190); the size stops exactly at
      // 200×150.
      drag(b["box"].right - 2, b["box"].bottom - 2, 290f, 190f)
      assertEquals(200f, b["box"].width)
      assertEquals(150f, b["box"].height)
    }
  }

  /** On a grow axis a centred box grows on both sides, so the dragged border follows the pointer. */
  @Test
  fun growAxisGrowsBothSides() {
    ui({
      Box(Modifier.size(300.dp, 100.dp), contentAlignment = Alignment.Center) {
        resizable(EnumSet(listOf(Edge.Right)), Modifier.track(b, "box"), growAxis = EnumSet(listOf(GrowAxis.HORIZONTAL))) {
          Box(Modifier.size(100.dp, 50.dp))
        }
      }
    }) {
      // The centred 100 px box spans x 100 to 200. Dragging its right border 20 px grows it by 20
      // on each side, so the width becomes 140 and the right edge follows the pointer to 220.
      drag(199f, 50f, 219f, 50f)
      assertEquals(140f, b["box"].width, 4f)
      assertEquals(220f, b["box"].right, 4f)
    }
  }

  /** A drag over the area reports its start, the positions in root coordinates and its end. */
  @Test
  fun draggableAreaReportsDrag() {
    val events = ArrayList<String>()
    var last: DpOffset? = null
    ui({
      Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
        withModifier(Modifier.size(50.dp)) {
          // The 50 dp area is centred in 200 dp and spans 75 to 125, so a drag starting at (90,
          // 90) begins inside it.
          draggableArea(PointerIcon.Hand, { events += "start" }, { events += "end" }) { _, p -> events += "drag"; last = p.sourceRelative }
        }
      }
    }) {
      drag(90f, 90f, 130f, 120f)
      assertEquals("start", events.first())
      assertEquals("end", events.last())
      // The last reported position equals the drag's end point (130, 120), not an offset from the
      // area's corner at (75, 75), even though the pointer ends outside the area.
      assertEquals(DpOffset(130.dp, 120.dp), last)
    }
  }
}

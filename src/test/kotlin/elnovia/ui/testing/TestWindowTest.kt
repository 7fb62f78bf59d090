/*
 * Tests the test window itself. It checks that composed content lands in the bitmap at the
 * window's scale, that update redraws after a state change, that the content sees the window's
 * focus node and test data, and that close releases the bitmap. A second test checks that every
 * frame invalidation callback registered during composition is run.
 */
package elnovia.ui.testing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import elnovia.ui.core.FocusNode
import elnovia.ui.core.findTestData
import elnovia.ui.core.focusNode
import elnovia.ui.core.layoutRef
import elnovia.ui.loop.frameInvalidationCallbacksCompositionLocal
import elnovia.ui.withModifier
import fleet.compose.theme.TestDataKey
import fleet.compose.theme.testData
import kotlinx.collections.immutable.persistentListOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TestWindowTest {
  private val key = TestDataKey<String>("x1")

  /** Content renders into the bitmap at scale × pixel ratio; update() redraws from a cleared bitmap; live nodes; close frees. */
  @Test
  fun rendersUpdatesAndFindsTestData() {
    val side = mutableStateOf(20.dp)
    var seenFocus: FocusNode? = null
    // At scale 2 the 20 dp square is 40 px wide, so (38, 38) is red and (42, 42) is not. After the
    // change to 10 dp the square is 20 px, so (18, 18) is red and (38, 38) must have been cleared.
    val w = testWindow(2f, IntSize(100, 80), null, emptyList()) {
      seenFocus = focusNode
      layoutRef { withModifier(Modifier.testData(key, "box")) { Box(Modifier.size(side.value).background(Color.Red)) } }
    }
    assertEquals(Density(2f), w.density)
    assertEquals(Color.Red, Color(w.bitmap.getColor(38, 38)))
    assertNotEquals(Color.Red, Color(w.bitmap.getColor(42, 42)))
    side.value = 10.dp
    w.update()
    assertEquals(Color.Red, Color(w.bitmap.getColor(18, 18)))
    assertNotEquals(Color.Red, Color(w.bitmap.getColor(38, 38)))
    // The focus node read inside the content is the same object the window exposes.
    assertSame(w.focusNode, seenFocus)
    assertEquals(listOf("box"), w.layoutNode!!.findTestData(key))
    w.close()
    assertTrue(w.bitmap.isClosed)
  }

  /** Every frame invalidation callback runs, not only those up to the first that asks for a reconciliation. */
  @Test
  fun runsEveryFrameInvalidationCallback() {
    val runs = IntArray(2)
    testWindow(1f, IntSize(20, 20), null, emptyList()) {
      val callbacks = frameInvalidationCallbacksCompositionLocal.current
      // Runs after composition and appends two callbacks, both returning true, to the shared
      // callbacks cell, starting from an empty list if the cell holds none.
      SideEffect { callbacks.updateAndGet { (it ?: persistentListOf()).add { runs[0]++; true }.add { runs[1]++; true } } }
    }.close()
    // Each callback must have run exactly once by the time the window is closed.
    assertEquals(listOf(1, 1), runs.toList())
  }
}

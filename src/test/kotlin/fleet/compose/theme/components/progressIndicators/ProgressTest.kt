/*
 * Checks the progress components by pixels and the indicator model by its read state. The bar
 * tests count accent-coloured pixels on one row to measure the filled part, and compare pixel
 * snapshots before and after update to show motion. The box tests switch an indicator with
 * setState and setCompletedPercent and sample where the bar is drawn over the content. The last
 * test drives a compound indicator through its children, then runs withProgress on success and on
 * failure.
 */
package fleet.compose.theme.components.progressIndicators

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import fleet.compose.theme.keys.ThemeKeys
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProgressTest {
  private val b = Bounds()
  /**
   * The fill colour of a determinate bar, used by both the bar and the box checks.
   */
  private val accent = lightTheme[ThemeKeys.progressDeterminateForeground]

  /** The filled part follows the percent; the indeterminate bar animates. */
  @Test
  fun progressBars() {
    val percent = mutableStateOf(25f)
    ui({
      Column(Modifier.padding(10.dp)) {
        // 201 dp wide, so 25 %, 75 % and an overfull value give about 50, 150 and 201 filled
        // pixels when one dp is one pixel. For example, 25 % of 201 is 50.25, within the 4 px
        // tolerance of 50.
        ProgressBarDeterminate(Modifier.width(201.dp).track(b, "det"), completedPercent = percent.value)
        Box(Modifier.size(10.dp))
        ProgressBarIndeterminate(Modifier.width(200.dp).track(b, "ind"))
      }
    }) {
      // Runs 25 updates before sampling, so the drawn fill has time to reach the set percent.
      update(25)
      val det = b["det"]
      // Counts the accent-like pixels on a one-pixel row through the middle of the bar.
      fun filled() = pixels(Rect(det.left, det.center.y, det.right, det.center.y + 1)) { near(it, accent) }.size
      assertEquals(50f, filled().toFloat(), 4f)
      percent.value = 75f
      update(25)
      assertEquals(150f, filled().toFloat(), 4f)
      // 150 must fill the whole 201 px row exactly, so values above 100 show as full.
      percent.value = 150f
      update(25)
      assertEquals(201, filled())
      val ind = b["ind"]
      val row = Rect(ind.left, ind.center.y, ind.right, ind.center.y + 1)
      // Pixels more than 0.1 away from the indeterminate foreground. Their positions before and
      // after 10 updates must differ, which shows the highlight moves.
      val highlight = { c: Color -> !near(c, lightTheme[ThemeKeys.progressIndeterminateForeground], 0.1f) }
      val before = pixels(row, highlight)
      update(10)
      assertNotEquals(before, pixels(row, highlight))
    }
  }

  /** The spinner turns and the inline shimmer moves. */
  @Test
  fun spinnerAndInline() {
    ui({
      Column {
        ProgressSpinner(Modifier.track(b, "spin"))
        ProgressInline(Modifier.width(200.dp).track(b, "inline"))
      }
    }) {
      val spin = b["spin"]
      val inline = b["inline"]
      // Both snapshots are taken before any update, so later differences come from animation.
      val spinBefore = pixels(spin) { it != Color.White }
      val inlineBefore = pixels(inline) { it != Color.White }
      update(10)
      // The spinner must draw something; otherwise two empty snapshots could not differ.
      assertTrue(spinBefore.isNotEmpty())
      assertNotEquals(spinBefore, pixels(spin) { it != Color.White })
      // The shimmer gets 40 more updates, 50 in all, before it must have moved.
      update(40)
      assertNotEquals(inlineBefore, pixels(inline) { it != Color.White })
    }
  }

  /** A bar shows over the content while the indicator runs and follows its percent. */
  @Test
  fun progressIndicatorBox() {
    lateinit var indicator: MutableProgressIndicator
    ui({
      // The box hands its indicator to the content lambda, which captures it for the checks.
      ProgressIndicatorBox(isDeterminate = true) { indicator = it; Box(Modifier.size(100.dp, 30.dp).background(Color.Green)) }
    }) {
      // Green on the top row means no bar is drawn before the indicator runs.
      assertEquals(Color.Green, pixel(10, 0))
      indicator.setState(ProgressState.RUNNING)
      indicator.setCompletedPercent(50f)
      update(25)
      // At 50 % the top row is the accent at x 10 and the bar background at x 90, so the bar spans
      // the content's top edge. The row at y 10 stays green, so the bar covers only a thin strip.
      assertTrue(near(accent, pixel(10, 0)))
      assertTrue(near(lightTheme[ThemeKeys.progressDeterminateBackground], pixel(90, 0)))
      assertEquals(Color.Green, pixel(10, 10))
      indicator.setState(ProgressState.FINISHED)
      update()
      // Once finished, the bar disappears and the content shows through again.
      assertEquals(Color.Green, pixel(10, 0))
    }
  }

  /** The inline box shows its shimmer only while running. */
  @Test
  fun inlineProgressIndicatorBox() {
    lateinit var indicator: MutableProgressIndicator
    ui({
      InlineProgressIndicatorBox(Modifier.size(200.dp, 48.dp)) { indicator = it }
    }) {
      val all = Rect(0f, 0f, 200f, 48f)
      // Before the indicator runs, the whole 200×48 area is white.
      assertTrue(pixels(all) { it != Color.White }.isEmpty())
      indicator.setState(ProgressState.RUNNING)
      update(20)
      assertTrue(pixels(all) { it != Color.White }.isNotEmpty())
    }
  }

  /** A compound indicator runs while any child runs, at the children's mean; withProgress runs and finishes. */
  @Test
  fun compoundIndicatorAndWithProgress() {
    lateinit var compound: CompoundProgressIndicator
    lateinit var single: MutableProgressIndicator
    ui({ compound = compoundProgressIndicator(); single = elnoviaProgressIndicator(true) }) {
      // Reads the compound's combined state at the moment of the call.
      fun state() = ElnoviaContext.read(compound)
      assertEquals(ProgressState.NOT_STARTED, state().state)
      val a = compound.child("a").apply { setDeterminate(true); setState(ProgressState.RUNNING); setCompletedPercent(100f) }
      val c = compound.child("c").apply { setDeterminate(true); setState(ProgressState.RUNNING) }
      // Child a at 100 % and child c at 0 % average to 50 %, and the compound runs because its
      // children run.
      assertEquals(ProgressIndicatorState(true, 50f, ProgressState.RUNNING), state())
      c.setDeterminate(false)
      // One indeterminate child makes the whole compound indeterminate.
      assertEquals(false, state().isDeterminate)
      a.setState(ProgressState.FINISHED)
      // Still running while c runs, although a has finished.
      assertEquals(ProgressState.RUNNING, state().state)
      c.setState(ProgressState.FINISHED)
      assertEquals(ProgressState.FINISHED, state().state)
      // Inside withProgress the indicator reads RUNNING, and after the block it reads FINISHED.
      runBlocking { withProgress(single) { assertEquals(ProgressState.RUNNING, ElnoviaContext.read(single).state) } }
      assertEquals(ProgressState.FINISHED, ElnoviaContext.read(single).state)
      // Reset so the failing run starts from NOT_STARTED. The block's exception comes out of
      // runBlocking, yet the indicator still ends FINISHED.
      single.setState(ProgressState.NOT_STARTED)
      assertThrows(IllegalStateException::class.java) { runBlocking { withProgress(single) { error("fails") } } }
      assertEquals(ProgressState.FINISHED, ElnoviaContext.read(single).state)
    }
  }
}

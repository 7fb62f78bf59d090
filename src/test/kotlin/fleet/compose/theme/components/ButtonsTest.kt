/*
 * Exercises the theme's buttons, toggles, switch and segmented control through the ui harness.
 * Most tests use distinctStyle, which gives every interaction state its own pure colour, so one
 * pixel a few pixels inside a button's edge tells which state is drawn. Activations come from
 * harness clicks and keys, and the callbacks count them or record them in order. Popups are
 * detected by whether their tracked content is composed.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import elnovia.ui.withModifier
import fleet.compose.theme.components.button.TileButton
import fleet.compose.theme.components.segmented.DefaultAnimatedSegmentedButtonColors
import fleet.compose.theme.components.segmented.SegmentedButton
import fleet.compose.theme.components.segmented.SegmentedButtonColors
import fleet.compose.theme.keys.ThemeKeys
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import fleet.compose.theme.InteractionState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A button style whose states have colours of their own, so the state shows in the pixels. */
@Composable
internal fun ElnoviaContext.distinctStyle(): ButtonStyle = buttonStyle().let {
  // Copies the default style's colours and gives each background state, the text, the focus frame
  // and the icons a colour of its own. Icons are yellow in every state, so the spinner can be
  // found by colour whether or not the button is hovered.
  it.copy(colors = it.colors.copy(
    backgroundDefault = Color.Red, backgroundHovered = Color.Green, backgroundPressed = Color.Blue,
    disabledBackground = Color.Gray, foregroundDefault = Color.Cyan, focusFrame = Color.Magenta,
    iconColorDefault = Color.Yellow, iconColorHovered = Color.Yellow, iconColorPressed = Color.Yellow,
  ))
}

class ButtonsTest {
  private val b = Bounds()

  /** Hover, press, focus and disabled look differ; click, Enter and Space call onClick. */
  @Test
  fun buttonStatesAndActivation() {
    var clicks = 0
    ui({
      withModifier(Modifier.padding(10.dp)) {
        Row {
          Button("Go", onClick = { clicks++ }, modifier = Modifier.track(b, "on"), style = distinctStyle())
          Button("No", onClick = { clicks += 100 }, modifier = Modifier.track(b, "off"), style = distinctStyle(), enabled = false)
        }
      }
    }) {
      val r = b["on"]
      // Four pixels inside the left edge at mid-height reads the background: red at rest, green on
      // hover, blue while pressed, gray when disabled.
      assertEquals(Color.Red, edge(r, 4))
      assertEquals(Color.Gray, edge(b["off"], 4))
      move(r.center.x, r.center.y)
      assertEquals(Color.Green, edge(r, 4))
      // press and release do not render a frame themselves, so update is called before reading
      // pixels.
      press(r.center.x, r.center.y); update()
      assertEquals(Color.Blue, edge(r, 4))
      release(r.center.x, r.center.y); update()
      assertEquals(1, clicks)
      click(b["off"])
      // A click on the disabled button would add 100, so the count staying at 1 shows it ignored
      // the click.
      assertEquals(1, clicks)
      // Tab focuses "Go", whose outermost pixel then shows the magenta focus frame. Enter and
      // Space each activate it, bringing the count to 1 + 2 = 3.
      key(Key.Tab)
      assertEquals(Color.Magenta, edge(r))
      key(Key.Enter)
      key(Key.Spacebar)
      assertEquals(3, clicks)
    }
  }

  /** While loading, a turning spinner in the text colour shows. */
  @Test
  fun loadingShowsTurningSpinner() {
    // An empty loading text leaves the spinner as the only yellow drawn.
    ui({ Button(onClick = {}, modifier = Modifier.track(b, "b"), style = distinctStyle(), isLoading = true, loadingText = "") }) {
      val r = b["b"]
      // A pixel counts as yellow with a margin, so antialiased edges of the spinner still match.
      fun yellowish() = pixels(r) { it.red > 0.9f && it.green > 0.9f && it.blue < 0.6f }
      val first = yellowish()
      assertTrue(first.isNotEmpty())
      update(10)
      // After ten more frames the set of yellow pixels must differ, which shows the spinner moved.
      assertNotEquals(first, yellowish())
    }
  }

  /** Shy, tile and toggle buttons draw in their colours and call onClick; a toggle shows its state; a tile shows disabled and focus. */
  @Test
  fun shyTileAndToggleButtons() {
    val clicked = ArrayList<String>()
    val selected = mutableStateOf(false)
    val tileFocus = FocusRequester()
    ui({
      Row(Modifier.padding(10.dp)) {
        withModifier(Modifier.track(b, "shy")) {
          ShyButton("Shy", ShyButtonColors(textColor = Color.Black, bgColor = Color.Red, activeColor = Color.Blue)) { clicked += "shy" }
        }
        // The focus requester lets the test focus this tile directly, without relying on Tab
        // order.
        TileButton({ clicked += "tile" }, Modifier.track(b, "tile").focusRequester(tileFocus)) { Box(Modifier.size(8.dp)) }
        TileButton({ clicked += "tile-off" }, Modifier.track(b, "tile-off"), enabled = false) { Box(Modifier.size(8.dp)) }
        val style = distinctStyle()
        // Unselected, the toggle uses the style's red colours; selected, it uses a copy whose
        // default and hovered backgrounds are blue. Its content draws "T" in the foreground colour
        // it is given.
        ToggleButton(selected.value, { selected.value = !selected.value },
          ToggleButtonStyle(style.decorations, style.colors, style.colors.copy(backgroundDefault = Color.Blue, backgroundHovered = Color.Blue)),
          Modifier.track(b, "toggle")) { UiText("T", it.foreground) }
      }
    }) {
      assertEquals(Color.Red, edge(b["shy"], 4))
      assertTrue(near(lightTheme[ThemeKeys.ghostButtonOffBackgroundDefault], edge(b["tile"], 4)))
      assertEquals(Color.Red, edge(b["toggle"], 4))
      assertTrue(near(lightTheme[ThemeKeys.ghostButtonOffBackgroundDisabled], edge(b["tile-off"], 4)))
      click(b["shy"]); click(b["tile"]); click(b["tile-off"]); click(b["toggle"])
      // The disabled tile records nothing, and the toggle flips its state instead of recording, so
      // only the shy and tile clicks appear, in order.
      assertEquals(listOf("shy", "tile"), clicked)
      assertTrue(selected.value)
      assertEquals(Color.Blue, edge(b["toggle"], 4))
      tileFocus.requestFocus()
      update()
      assertTrue(near(lightTheme[ThemeKeys.ghostButtonOffFocusBorder], edge(b["tile"])), "a focused tile shows the focus border")
    }
  }

  /** The left part runs the action, the chevron opens the popup; focus shows on the focused part. */
  @Test
  fun splitAndMenuButtons() {
    var runs = 0
    ui({
      Row(Modifier.padding(10.dp)) {
        SplitButton("Run", { runs++ }, { Box(Modifier.size(20.dp).background(Color.Yellow).track(b, "split-popup")) },
          Modifier.track(b, "split"), distinctStyle())
        Box(Modifier.size(20.dp))
        MenuButton("Menu", { Box(Modifier.size(20.dp).track(b, "menu-popup")) }, Modifier.track(b, "menu"))
      }
    }, width = 400) {
      val r = b["split"]
      // Ten pixels in from the left hits the action part, and six pixels in from the right hits
      // the chevron, which opens the popup without running the action.
      click(r.left + 10, r.center.y)
      assertEquals(1, runs)
      assertFalse(b.has("split-popup"))
      click(r.right - 6, r.center.y)
      assertTrue(b.has("split-popup"))
      // The popup's yellow box is drawn into the same window bitmap.
      assertTrue(pixels(all) { it == Color.Yellow }.isNotEmpty())
      assertEquals(1, runs)
      // A click near the far corner of the 400 × 200 window, outside the popup, closes it.
      click(390f, 190f)
      assertFalse(b.has("split-popup"))
      click(b["menu"])
      assertTrue(b.has("menu-popup"))
      // A second click on the menu button closes its popup.
      click(b["menu"])
      assertFalse(b.has("menu-popup"))
    }
    ui({ SplitButton("Run", {}, {}, Modifier.padding(10.dp).track(b, "s"), distinctStyle()) }) {
      val r = b["s"]
      // In a new window, the first Tab focuses the action part, so the magenta frame is on the
      // left while the right edge shows cyan. The second Tab moves focus to the chevron part,
      // swapping the two colours.
      key(Key.Tab)
      assertEquals(Color.Magenta, edge(r))
      assertEquals(Color.Cyan, edge(r, right = true))
      key(Key.Tab)
      assertEquals(Color.Cyan, edge(r))
      assertEquals(Color.Magenta, edge(r, right = true))
    }
  }

  /** A click toggles the switch and selects a segment; colours follow checked and hover state. */
  @Test
  fun switchAndSegmentedButton() {
    val checked = mutableStateOf(false)
    val segment = mutableStateOf(0)
    // Each pair of checked and hovered states gets its own track colour, so the sampled track
    // pixel names the state.
    val switchColors = DefaultSwitchColors(
      trackChecked = Color.Blue, trackCheckedHovered = Color.Cyan, trackUnchecked = Color.Gray, trackUncheckedHovered = Color.Green,
      thumbChecked = Color.White, thumbUnchecked = Color.White, contentColor = Color.Black,
    )
    // Selected segments are blue, unselected ones red, content and icons white, with no border.
    val base = object : SegmentedButtonColors {
      @Composable override fun ElnoviaContext.containerColor(selected: Boolean, interactionState: InteractionState) =
        if (selected) Color.Blue else Color.Red
      @Composable override fun ElnoviaContext.contentColor(selected: Boolean, interactionState: InteractionState) = Color.White
      @Composable override fun ElnoviaContext.iconColor(selected: Boolean, interactionState: InteractionState) = Color.White
      @Composable override fun ElnoviaContext.borderColor(selected: Boolean, interactionState: InteractionState): Color? = null
    }
    ui({
      Row(Modifier.padding(10.dp)) {
        Switch(checked.value, { checked.value = it }, switchColors, Modifier.track(b, "sw"))
        Box(Modifier.size(20.dp))
        // snap() makes the colour change immediate instead of animated.
        SegmentedButton(listOf("A", "B"), segment.value, { segment.value = it }, DefaultAnimatedSegmentedButtonColors(base, snap()),
          Modifier.track(b, "seg"))
      }
    }, width = 400) {
      val sw = b["sw"]
      // Samples the track 14 px in and 2 px down: gray at rest, green on hover, and cyan once
      // checked, because the pointer is still over the switch after the click.
      assertEquals(Color.Gray, pixel(sw.left.toInt() + 14, sw.top.toInt() + 2))
      move(sw.center.x, sw.center.y)
      assertEquals(Color.Green, pixel(sw.left.toInt() + 14, sw.top.toInt() + 2))
      click(sw)
      assertTrue(checked.value)
      assertEquals(Color.Cyan, pixel(sw.left.toInt() + 14, sw.top.toInt() + 2))
      val seg = b["seg"]
      // Segment 0 starts selected, so the left end is blue and the right end red.
      assertEquals(Color.Blue, edge(seg, 3))
      assertEquals(Color.Red, edge(seg, 3, right = true))
      click(seg.right - 4, seg.center.y)
      assertEquals(1, segment.value)
      // Renders five frames before checking that the right segment shows the selected blue.
      update(5)
      assertEquals(Color.Blue, edge(seg, 3, right = true))
    }
  }
}

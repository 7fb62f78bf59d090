/*
 * A test harness that renders Compose content in a test window, sends it synthetic pointer and key
 * events, and reads back pixels and element bounds. Ui creates the window, takes the Elnovia host
 * from the first composition to reach its scene, and stamps every event with a rising fake clock
 * before sending it to that scene. Most input methods then update the window so the bitmap shows
 * the result, while press and release leave the update to the caller. Bounds and track keep a map
 * of window rectangles, keyed by any object, that follows the elements while they are composed.
 * The ui function wraps a Ui in use, so the window is closed even when a test fails.
 */
package elnovia.ui.testing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.composed
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.nativeKeyLocation
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize
import elnovia.ElnoviaContext
import elnovia.Elnovia
import elnovia.LocalElnovia
import elnovia.model.Theme
import elnovia.ui.core.findTestData
import fleet.compose.theme.TestDataKey
import fleet.compose.theme.keys.ThemeKind
import fleet.compose.theme.keys.paletteTheme
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * The default theme for ui, and the palette that tests read expected colours from.
 */
val lightTheme: Theme = paletteTheme(ThemeKind.Light)

/**
 * A [testWindow] at scale 1 with the light palette, its content over a white backdrop, and input sent into the scene its content runs in,
 * as the host would send it. Positions are in pixels of the window.
 */
class Ui(size: IntSize, theme: Theme?, content: @Composable ElnoviaContext.() -> Unit) : AutoCloseable {
  // Set while the window content composes. scene and pointerIcon dereference it with !!, so they
  // can only be used after the first composition.
  private var host: Elnovia? = null
  val window: TestWindow = testWindow(1f, size, theme, emptyList()) {
    host = LocalElnovia.current
    Box(Modifier.fillMaxSize().background(Color.White)) { content(this@testWindow) }
  }
  private val scene: ComposeScene get() = host!!.scene

  /** The pointer icon the content last asked for. */
  val pointerIcon: PointerIcon? get() = host!!.pointerIcon
  // Fake event clock, advanced by 20 ms before every pointer and key event, so consecutive events
  // always have increasing timestamps.
  private var time = 10_000L
  // An empty AWT component, used only as the source that the AWT key event constructor requires.
  private val source = object : Component() {}
  // The button set the scene sees. press sets it and release clears it, and every pointer event
  // carries it, so the moves in a drag report the primary button as held.
  private var buttons = PointerButtons()

  // Renders the given number of frames, two by default.
  fun update(times: Int = 2) = repeat(times) { window.update() }

  /** Waits [ms] of real time, for work the content delays (e.g. a resize retried every 100 ms), then updates. */
  fun settle(ms: Long = 300) {
    Thread.sleep(ms)
    update()
  }

  // Shift is the only keyboard modifier that pointer events carry.
  private fun pointer(type: PointerEventType, at: Offset, button: PointerButton?, shift: Boolean = false, scroll: Offset = Offset.Zero) {
    time += 20
    scene.sendPointerEvent(
      eventType = type, position = at, scrollDelta = scroll, timeMillis = time, buttons = buttons,
      keyboardModifiers = PointerKeyboardModifiers(isShiftPressed = shift), button = button,
    )
  }

  /** Moves the pointer to ([x], [y]) from a pixel to its left, then updates. */
  fun move(x: Float, y: Float) {
    pointer(PointerEventType.Move, Offset(x - 1, y), null)
    pointer(PointerEventType.Move, Offset(x, y), null)
    update()
  }

  fun press(x: Float, y: Float, button: PointerButton = PointerButton.Primary, shift: Boolean = false) {
    // Moves to the spot first, then records the button before sending Press, so the press event
    // already carries the pressed button.
    pointer(PointerEventType.Move, Offset(x, y), null, shift)
    buttons = PointerButtons(
      isPrimaryPressed = button == PointerButton.Primary, isSecondaryPressed = button == PointerButton.Secondary,
      isTertiaryPressed = button == PointerButton.Tertiary,
    )
    pointer(PointerEventType.Press, Offset(x, y), button, shift)
  }

  fun release(x: Float, y: Float, button: PointerButton = PointerButton.Primary, shift: Boolean = false) {
    // Clears the buttons before sending Release, so the release event reports no button held.
    buttons = PointerButtons()
    pointer(PointerEventType.Release, Offset(x, y), button, shift)
  }

  /** Clicks [count] times in a row (a double or triple click), then updates. */
  fun click(x: Float, y: Float, button: PointerButton = PointerButton.Primary, shift: Boolean = false, count: Int = 1) {
    // Sends the clicks back to back with no update between them. Each click costs three events at
    // 20 ms each, so a double click spans events at +20 ms through +120 ms.
    repeat(count) {
      press(x, y, button, shift)
      release(x, y, button, shift)
    }
    update()
  }

  // Clicks the centre of the rect with the primary button.
  fun click(r: Rect, count: Int = 1) = click(r.center.x, r.center.y, count = count)

  fun rightClick(x: Float, y: Float) = click(x, y, PointerButton.Secondary)

  /** Presses at ([x0], [y0]), moves in [steps] to ([x1], [y1]) and releases there. */
  fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 5) {
    // Renders one frame after the press and after each step, so the content reacts to every
    // position. Step i goes a fraction i/steps of the way; for example, 101 to 151 in 5 steps
    // visits 111, 121, 131, 141 and 151.
    press(x0, y0)
    update(1)
    for (i in 1..steps) {
      pointer(PointerEventType.Move, Offset(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps), null)
      update(1)
    }
    release(x1, y1)
    update()
  }

  /** Turns the wheel by [notches] (positive: down). */
  fun wheel(x: Float, y: Float, notches: Float) {
    // The wheel delta goes only into the vertical axis.
    pointer(PointerEventType.Scroll, Offset(x, y), null, scroll = Offset(0f, notches))
    update()
  }

  // Builds an AWT key event and wraps it in a Compose key event. A typed event gets an undefined
  // key code, an unknown location and Key.Unknown, and maps to KeyEventType.Unknown. Ctrl, Alt and
  // Shift are read back from the AWT event so they match the mask, and Meta is always false.
  private fun sendKey(id: Int, key: Key, char: Char, mods: Int) {
    time += 20
    val code = if (id == AwtKeyEvent.KEY_TYPED) AwtKeyEvent.VK_UNDEFINED else key.nativeKeyCode
    val location = if (id == AwtKeyEvent.KEY_TYPED) AwtKeyEvent.KEY_LOCATION_UNKNOWN else key.nativeKeyLocation
    val awt = AwtKeyEvent(source, id, time, mods, code, char, location)
    val type = when (id) { AwtKeyEvent.KEY_PRESSED -> KeyEventType.KeyDown; AwtKeyEvent.KEY_RELEASED -> KeyEventType.KeyUp; else -> KeyEventType.Unknown }
    scene.sendKeyEvent(KeyEvent(if (id == AwtKeyEvent.KEY_TYPED) Key.Unknown else key, type, char.code, awt.isControlDown, false,
      awt.isAltDown, awt.isShiftDown, awt))
  }

  /**
   * Presses and releases [key] with the given modifiers, then updates. Enter and Space also send the
   * character they type between press and release, as AWT does.
   */
  fun key(key: Key, ctrl: Boolean = false, shift: Boolean = false, alt: Boolean = false) {
    // Builds the AWT extended modifier mask from the three flags.
    val mods = (if (ctrl) InputEvent.CTRL_DOWN_MASK else 0) or (if (shift) InputEvent.SHIFT_DOWN_MASK else 0) or
      (if (alt) InputEvent.ALT_DOWN_MASK else 0)
    sendKey(AwtKeyEvent.KEY_PRESSED, key, AwtKeyEvent.CHAR_UNDEFINED, mods)
    val typed = when (key) { Key.Enter -> '\n'; Key.Spacebar -> ' '; else -> null }
    // Only Enter and Space produce a typed character, and none is sent while Ctrl or Alt is held.
    if (typed != null && !ctrl && !alt) sendKey(AwtKeyEvent.KEY_TYPED, key, typed, mods)
    sendKey(AwtKeyEvent.KEY_RELEASED, key, AwtKeyEvent.CHAR_UNDEFINED, mods)
    update()
  }

  /** Types [text] as key-typed events, one per character, then updates. */
  fun type(text: String) {
    for (c in text) {
      // Every character goes as a typed event with no modifiers, followed by one frame.
      sendKey(AwtKeyEvent.KEY_TYPED, Key.Unknown, c, 0)
      update(1)
    }
    update()
  }

  /** The colour of the pixel at ([x], [y]) of the window's bitmap. */
  fun pixel(x: Int, y: Int): Color = Color(window.bitmap.getColor(x, y))

  /** The pixel [inset] pixels inside the left (or [right]) edge of [r], at mid-height. */
  fun edge(r: Rect, inset: Int = 0, right: Boolean = false): Color =
    pixel(if (right) r.right.toInt() - 1 - inset else r.left.toInt() + inset, r.center.y.toInt())

  /** The pixels of [r] (window bounds, clipped to the window) that match [test]. */
  fun pixels(r: Rect, test: (Color) -> Boolean): Set<Pair<Int, Int>> {
    // Truncates the rect's edges to whole pixels, clips them to the bitmap and treats right and
    // bottom as exclusive. For example, a rect from (−5, 0) to (10.7, 3) scans x 0 to 9 and y 0 to
    // 2.
    val x0 = r.left.toInt().coerceAtLeast(0)
    val x1 = r.right.toInt().coerceAtMost(window.bitmap.width)
    val y0 = r.top.toInt().coerceAtLeast(0)
    val y1 = r.bottom.toInt().coerceAtMost(window.bitmap.height)
    return (y0 until y1).flatMap { y -> (x0 until x1).filter { x -> test(pixel(x, y)) }.map { it to y } }.toSet()
  }

  /** The whole window. */
  val all: Rect get() = Rect(0f, 0f, window.bitmap.width.toFloat(), window.bitmap.height.toFloat())

  // Requires the window to have a root layout node, or the !! throws.
  fun <T : Any> data(key: TestDataKey<T>): List<T> = window.layoutNode!!.findTestData(key)

  override fun close() = window.close()
}

/** Window bounds of the tracked elements that are shown, by key (see [track]). */
class Bounds {
  /**
   * track writes entries on every placement and removes them on dispose. Keys compare by equals,
   * so two elements tracked under equal keys overwrite each other's entry.
   */
  internal val map = HashMap<Any, Rect>()
  /**
   * Throws IllegalStateException for a key that is not currently shown.
   */
  operator fun get(key: Any): Rect = map[key] ?: error("$key is not shown")
  fun has(key: Any): Boolean = key in map
}

/** Keeps the element's bounds in the window under [key] in [bounds] while it is shown. */
fun Modifier.track(bounds: Bounds, key: Any): Modifier = composed {
  // The effect is keyed on the key, so when the key changes or the element leaves the composition,
  // the entry under the old key is removed.
  DisposableEffect(key) { onDispose { bounds.map.remove(key) } }
  // Rewritten on every placement, so the bounds follow scrolling, resizing and drags.
  onGloballyPositioned { bounds.map[key] = it.boundsInWindow() }
}

/** A clipboard that holds [text] in memory. */
class FakeClipboard(var text: String?) : ClipboardManager {
  /**
   * An empty clipboard, where text is null, returns null rather than an empty string.
   */
  override fun getText(): AnnotatedString? = text?.let { AnnotatedString(it) }
  override fun setText(annotatedString: AnnotatedString) {
    text = annotatedString.text
  }
}

/**
 * Compares only red, green and blue and ignores alpha. Each channel may differ by up to the
 * tolerance, which by default is 0.02 of full range.
 */
fun near(a: Color, b: Color, tolerance: Float = 0.02f): Boolean =
  Math.abs(a.red - b.red) <= tolerance && Math.abs(a.green - b.green) <= tolerance &&
    Math.abs(a.blue - b.blue) <= tolerance

/** Runs [test] on a fresh [Ui] and closes it. */
fun ui(content: @Composable ElnoviaContext.() -> Unit, width: Int = 300, height: Int = 200, theme: Theme? = lightTheme, test: Ui.() -> Unit) =
  Ui(IntSize(width, height), theme, content).use { it.test() }

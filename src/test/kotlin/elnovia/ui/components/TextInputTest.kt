/*
 * UI tests for TextInput, its model builders and its style presets, driven by clicks, keys and
 * typing in the ui harness. The field's text and focus are read back from data recorded under
 * TEXT_INPUT_EDITOR_MODEL and TEXT_INPUT_FOCUS_STATE, and elements are located through Bounds
 * tracked by name. Colour checks compare sampled pixels with theme keys. The theme is often
 * patched so that the part under test draws in a colour that is easy to pick out.
 */
package elnovia.ui.components

import andel.editor.displayText
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Inlay
import andel.lines.Interline
import andel.text.TextRange
import andel.text.charSequence
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.Alignment
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import elnovia.ui.components.editor.EDITOR_VIEWPORT_TEST_KEY
import elnovia.ui.components.editor.LocalCaretBlinkingEnabled
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.FakeClipboard
import elnovia.ui.testing.Ui
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import elnovia.ui.withModifier
import fleet.compose.theme.ai.AiThemeKeys
import fleet.compose.theme.ai.aiTextInputColors
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The text of the (single) text input in the window. */
internal fun Ui.inputText(): String = data(TEXT_INPUT_EDITOR_MODEL).single().editor.document.text.view().charSequence().toString()

/**
 * Whether the text input is focused. single() throws unless exactly one input recorded focus data,
 * so tests that call this render only one field.
 */
internal fun Ui.inputFocused(): Boolean = data(TEXT_INPUT_FOCUS_STATE).single()

class TextInputTest {
  private val b = Bounds()

  /** Click focuses (focus border), typing reaches onInput and redraws the gray completion, editing keys, Enter confirms, Escape cancels. */
  @Test
  fun singleLineInput() {
    val inputs = ArrayList<String>()
    var confirmed: String? = null
    var cancelled: String? = null
    ui({
      withModifier(Modifier.padding(10.dp)) {
        // grayCompletion suggests "zz" only when the text is exactly "abc", so the completion
        // appears after typing "c" and vanishes after "d".
        TextInput("ab", Modifier.width(200.dp).track(b, "in"), grayCompletion = { t -> if (t == "abc") "zz" else "" },
          onInput = { _, t -> inputs += t }, onConfirm = { _, t -> confirmed = t }, onCancel = { _, t -> cancelled = t })
      }
    }, theme = lightTheme.patch(ThemeKeys.inputFieldHintDefault to Color.Red)) {
      val r = b["in"]
      val midY = r.center.y.toInt()
      // Before focus, the left edge shows the default border and the pixel 3 px inside shows the
      // default background.
      assertTrue(near(lightTheme[ThemeKeys.InputFieldBorderDefault], pixel(r.left.toInt(), midY)))
      assertTrue(near(lightTheme[ThemeKeys.InputFieldBackgroundDefault], pixel(r.left.toInt() + 3, midY)))
      assertFalse(inputFocused())
      // Clicking 20 px from the right end puts the caret after "ab", so typed text is appended.
      click(r.right - 20, r.center.y)
      assertTrue(inputFocused())
      assertTrue(near(lightTheme[ThemeKeys.InputFieldFocusBorderDefault], pixel(r.left.toInt(), midY)))
      fun completion() = pixels(r) { it.red > 0.8f && it.green < 0.3f }
      assertTrue(completion().isEmpty())
      type("c")
      // The rightmost dark text pixel, used to check that the red completion starts after the
      // typed text.
      val textRight = pixels(r.deflate(3f)) { it.red < 0.3f && it.green < 0.3f && it.blue < 0.3f }.maxOf { it.first }
      assertTrue(completion().isNotEmpty() && completion().minOf { it.first } > textRight, "the completion follows the text")
      assertEquals("abc", inputText())
      type("d")
      assertTrue(completion().isEmpty())
      assertEquals("abcd", inputText())
      // onInput reports only edits, so the initial "ab" is not in the list.
      assertEquals(listOf("abc", "abcd"), inputs)
      // Home then "X" inserts at the start, giving "Xabcd".
      key(Key.MoveHome); type("X")
      assertEquals("Xabcd", inputText())
      // Backspace removes the "X" before the caret and Delete removes the "a" after it, leaving
      // "bcd".
      key(Key.Backspace); key(Key.Delete)
      assertEquals("bcd", inputText())
      // End then Left puts the caret before "d", so Backspace removes "c", giving "bd".
      key(Key.MoveEnd); key(Key.DirectionLeft); key(Key.Backspace)
      assertEquals("bd", inputText())
      key(Key.Enter)
      assertEquals("bd", confirmed)
      // Confirming keeps the text in the field.
      assertEquals("bd", inputText())
      key(Key.Escape)
      assertEquals("bd", cancelled)
    }
  }

  // The magenta box given as the placeholder must be drawn while the model is empty, disappear
  // once "x" is typed, and return when Backspace empties the field again.
  @Test
  fun placeholderShowsOnlyWhileEmpty() {
    ui({
      val model = textInputModel(initialContent = "")
      TextInput(model, Modifier.width(200.dp).track(b, "in"), placeholderBuilder = {
        Box(Modifier.size(8.dp).background(Color.Magenta))
      })
    }) {
      assertTrue(pixels(all) { it == Color.Magenta }.isNotEmpty())
      click(b["in"].center.x, b["in"].center.y)
      type("x")
      assertFalse(pixels(all) { it == Color.Magenta }.isNotEmpty())
      key(Key.Backspace)
      assertTrue(pixels(all) { it == Color.Magenta }.isNotEmpty())
    }
  }

  // A disabled input shows the disabled background and ignores the click, so it never takes focus,
  // keeps "ab" after typing and never calls onInput.
  @Test
  fun disabledInputTakesNoFocusAndNoTyping() {
    var input: String? = null
    ui({
      TextInput("ab", Modifier.width(200.dp).track(b, "in"), enabled = false, onInput = { _, t -> input = t })
    }) {
      val r = b["in"]
      assertTrue(near(lightTheme[ThemeKeys.InputFieldBackgroundDisabled], pixel(r.left.toInt() + 3, r.center.y.toInt())))
      click(r.center.x, r.center.y)
      type("c")
      assertFalse(inputFocused())
      assertEquals("ab", inputText())
      assertNull(input)
    }
  }

  /** Colours by priority: disabled, then focused, then hovered, then default. */
  @Test
  fun stateColoursByPriority() {
    ui({
      // Copies the default style and changes only the border colour for each state, so edge()
      // reveals which state's colours are in use.
      val style = defaultTextInputStyle().let { s ->
        fun c(c: Color) = s.colors.default.copy(border = c)
        s.copy(colors = s.colors.copy(default = c(Color.Red), hovered = c(Color.Green), focused = c(Color.Blue), disabled = c(Color.Gray)))
      }
      Column(Modifier.padding(4.dp)) {
        TextInput("a", Modifier.width(100.dp).track(b, "in"), style = style)
        TextInput("b", Modifier.width(100.dp).track(b, "off"), style = style, enabled = false)
      }
    }) {
      assertEquals(Color.Red, edge(b["in"]))
      move(b["in"].center.x, b["in"].center.y)
      assertEquals(Color.Green, edge(b["in"]))
      // The pointer is still over the field after the click, so blue here shows that focused
      // outranks hovered.
      click(b["in"])
      assertEquals(Color.Blue, edge(b["in"]))
      move(b["off"].center.x, b["off"].center.y)
      // Hovering the disabled field still gives gray, so disabled outranks hovered.
      assertEquals(Color.Gray, edge(b["off"]))
    }
  }

  /** The caret of a focused input blinks; with LocalCaretBlinkingEnabled false it stays. */
  @Test
  fun caretBlinksUnlessDisabled() {
    // Renders a fresh window, focuses the input and samples twelve frames, settling 100 between
    // them, recording each time whether bluish caret pixels are present. The set holds both values
    // only if the caret blinked.
    fun seen(blink: Boolean): Set<Boolean> = HashSet<Boolean>().also { seen ->
      ui({ CompositionLocalProvider(LocalCaretBlinkingEnabled provides blink) { TextInput("ab", Modifier.width(200.dp).track(b, "in")) } }) {
        click(b["in"])
        repeat(12) { seen += pixels(b["in"].deflate(4f)) { it.blue - it.red > 0.25f }.isNotEmpty(); settle(100) }
      }
    }
    assertEquals(setOf(true, false), seen(true))
    assertEquals(setOf(true), seen(false))
  }

  /** Enter breaks the line (and confirms nothing); the field grows from min to max lines and no further. */
  @Test
  fun multiLineGrowsToMaxLines() {
    var confirmed = false
    ui({
      // MultiLine(1, 3) lets the field span one to three lines. onConfirm only sets a flag, and
      // Enter must not set it.
      TextInput(textInputModel(textInputMode = TextInputMode.MultiLine(1, 3), onConfirm = { _, _ -> confirmed = true }),
        Modifier.width(200.dp).track(b, "in"), placeholderText = null)
    }, height = 300) {
      click(b["in"].center.x, b["in"].center.y)
      val heights = ArrayList<Float>()
      // Types "l1" to "l4", pressing Enter before every line after the first, and records the
      // field height after each line.
      for (line in 1..4) {
        if (line > 1) key(Key.Enter)
        type("l$line")
        heights += b["in"].height
      }
      assertEquals("l1\nl2\nl3\nl4", inputText())
      assertFalse(confirmed)
      // The height grows through lines one to three and stops at the third, since a fourth line
      // exceeds the maximum of three.
      assertTrue(heights[0] < heights[1] && heights[1] < heights[2], "$heights")
      assertEquals(heights[2], heights[3])
      val viewport = data(EDITOR_VIEWPORT_TEST_KEY).last()
      // Four lines in a three-line field make the viewport scroll down to the caret's line, so its
      // top moves past zero.
      assertTrue(viewport.viewportRect!!.top > 0.dp, "scrolled to the caret's line")
    }
  }

  /** With soft wrap a long line wraps at the field width, so the field grows without a line break; a line cut at a width it fits stays whole. */
  @Test
  fun softWrapWrapsAtWidth() {
    ui({
      TextInput(textInputModel(softWrapEnabled = true, textInputMode = TextInputMode.MultiSoftLine(1, 5)),
        Modifier.width(100.dp).track(b, "in"), placeholderText = null)
    }) {
      click(b["in"].center.x, b["in"].center.y)
      val oneLine = b["in"].height
      // The typed text has no newline but is wider than 100 dp, so soft wrap must break it and
      // grow the field while its width stays 100.
      type("many short words that cannot fit")
      settle()
      assertFalse('\n' in inputText())
      assertTrue(b["in"].height > oneLine)
      assertEquals(100f, b["in"].width)
      // cut at a target width that the whole line fits, the line keeps every character beside its inlay
      val inlay = Interval(1L, 1L, 1L, false, false, object : Inlay {} as Inlay)
      // Every width lambda returns 4 or 0, and the target width of 1000 is far beyond the two
      // characters plus the inlay over the range 0–2.
      val lines = data(TEXT_INPUT_EDITOR_MODEL).single().editor.softWrapBuilder.buildSoftLines("ab", Intervals.fromIntervals(listOf(inlay)),
        { 4f }, Intervals.empty<Long, Interline>(), TextRange(0, 2), emptyList(), { 0f }, true, 1000f)
      assertEquals(listOf(2L), lines.map { it.length })
    }
  }

  /** The model holds the typed text, the editor shows it masked. */
  @Test
  fun passwordIsMasked() {
    // With password = true the model still keeps the plain typed text.
    ui({ TextInput(textInputModel(password = true), Modifier.width(200.dp).track(b, "in"), placeholderText = null) }) {
      click(b["in"].center.x, b["in"].center.y)
      type("pw1")
      assertEquals("pw1", inputText())
      // Three typed characters give three bullets in displayText.
      assertEquals("\u2022\u2022\u2022", data(TEXT_INPUT_EDITOR_MODEL).single().editor.displayText.toString())
    }
  }

  /** Prefix and suffix sit at the field's ends around the text; a prefix icon draws in its palette. */
  @Test
  fun prefixSuffixAndIcon() {
    ui({
      Column {
        // The prefix and suffix are tracked 8 dp boxes, magenta and cyan, so their bounds can be
        // checked against the field's ends.
        TextInput("text", Modifier.width(200.dp).track(b, "a"),
          prefixBuilder = { Box(Modifier.size(8.dp).background(Color.Magenta).track(b, "pre")) },
          suffixBuilder = { Box(Modifier.size(8.dp).background(Color.Cyan).track(b, "suf")) })
        // The second input uses the sync icon with a palette mapping "icon" to magenta, so magenta
        // near its left edge shows the icon drawn in that palette.
        TextInput(textInputModel(initialContent = "x"), ThemeKeys.sync, Modifier.width(200.dp).track(b, "i"),
          prefixIconPalette = mapOf("icon" to Color.Magenta))
      }
    }) {
      val a = b["a"]
      // The prefix's left edge sits 6 px inside the field's left edge, and the suffix's right edge
      // 6 px inside its right edge, each within 1 px.
      assertEquals(a.left + 6, b["pre"].left, 1f)
      assertEquals(a.right - 6, b["suf"].right, 1f)
      assertEquals(a.center.y, b["pre"].center.y, 1f)
      val i = b["i"]
      // Only the leftmost 30 px of the second field are searched for the palette colour.
      assertTrue(pixels(Rect(i.left, i.top, i.left + 30, i.bottom)) { it == Color.Magenta }.isNotEmpty())
    }
  }

  /** Each preset gives its minimum size and colours; error colours, a transparent preset, a tree cell's error border on hover and the AI focus border. */
  @Test
  fun stylePresets() {
    ui({
      // Unbounded wrapContentWidth lets every input take its own minimum width instead of the
      // column's width.
      Column(Modifier.padding(4.dp).wrapContentWidth(Alignment.Start, unbounded = true)) {
        TextInput("d", Modifier.track(b, "default"))
        TextInput("l", Modifier.track(b, "large"), style = largeTextInputStyle())
        TextInput("e", Modifier.track(b, "error"), style = errorTextInputStyle())
        TextInput("t", Modifier.track(b, "transparent"), style = borderlessTransparentTextInputStyle())
        TextInput("ai", Modifier.track(b, "ai"), style = defaultTextInputStyle().copy(colors = aiTextInputColors()))
        TextInput("c", Modifier.track(b, "cell"), style = TreeCellInnerErrorTextInputStyle())
      }
    }, height = 300) {
      // The default preset's minimum width is 60 and the large preset's is 68; the large preset is
      // also taller.
      assertEquals(60f, b["default"].width)
      assertEquals(68f, b["large"].width)
      assertTrue(b["large"].height > b["default"].height)
      assertTrue(near(lightTheme[ThemeKeys.InputFieldBorderError], edge(b["error"])))
      assertTrue(near(lightTheme[ThemeKeys.InputFieldBackgroundError], edge(b["error"], 3)))
      // The borderless transparent preset draws no border, so its edge shows the white window
      // background.
      assertEquals(Color.White, edge(b["transparent"]))
      // The tree-cell preset shows the error border once the field is hovered.
      move(b["cell"].center.x, b["cell"].center.y)
      assertTrue(near(lightTheme[ThemeKeys.InputFieldBorderError], edge(b["cell"])))
      // Focusing the input styled with aiTextInputColors switches its border to the AI focus
      // colour.
      click(b["ai"])
      assertTrue(near(lightTheme[AiThemeKeys.AiInputFieldFocusBorderDefault], edge(b["ai"])))
    }
  }

  /** The first dark pixel of each text line (a run of rows with dark pixels) in [r]. */
  private fun Ui.textLines(r: Rect): List<Offset> = pixels(r) { it.red < 0.5f }.groupBy { it.second }.toSortedMap().entries
    .fold(mutableListOf<MutableList<Pair<Int, Int>>>()) { runs, (y, px) ->
      runs.also { if (it.lastOrNull()?.last()?.second == y - 1) it.last() += px else it += px.toMutableList() }
    }.map { run -> Offset(run.minOf { it.first }.toFloat(), run.sumOf { it.second }.toFloat() / run.size) }

  /** The context-menu key and a right-click open Cut/Copy/Paste by the caret or click point; items act and close; the input keeps focus. */
  @Test
  fun contextMenu() {
    // The fake clipboard starts with no text, so only Cut can fill it.
    val clipboard = FakeClipboard(null)
    ui({
      CompositionLocalProvider(LocalClipboardManager provides clipboard) { TextInput("hello", Modifier.width(200.dp).track(b, "in")) }
    }) {
      val r = b["in"]
      // Menu items render as text in this band below the field. textLines groups runs of
      // consecutive rows that contain dark pixels and reports one point per run, so an empty
      // result means the menu is closed.
      val below = Rect(0f, r.bottom + 1, 300f, 200f)
      click(r)
      // Ctrl+A selects "hello" so that Cut has something to move.
      key(Key.A, ctrl = true)
      assertTrue(textLines(below).isEmpty())
      key(Key.F10, shift = true)
      val items = textLines(below)
      assertEquals(3, items.size)
      // The first item, Cut, empties the field, puts "hello" on the clipboard and closes the menu.
      click(items[0].x + 2, items[0].y)
      assertEquals("", inputText())
      assertEquals("hello", clipboard.text)
      assertTrue(textLines(below).isEmpty())
      type("x")
      assertEquals("x", inputText(), "the input keeps focus after an item closes the menu")
      key(Key.F10, shift = true)
      assertEquals(3, textLines(below).size)
      key(Key.Escape)
      assertTrue(textLines(below).isEmpty())
      // Backspace removes the "x" typed earlier, showing that focus returned to the input.
      key(Key.Backspace)
      assertEquals("", inputText(), "the input keeps focus after Escape closes the menu")
      rightClick(r.left + 20, r.center.y)
      val at = textLines(below)
      assertEquals(3, at.size)
      // The leftmost non-white pixel on the first item's row marks the popup's left edge, which
      // must be within 8 px of the right-click point.
      val popupLeft = pixels(Rect(0f, at[0].y, 300f, at[0].y + 1)) { it != Color.White }.minOf { it.first }
      assertEquals(r.left + 20, popupLeft.toFloat(), 8f)
      // The third item, Paste, inserts the clipboard's "hello" into the empty field and closes the
      // menu.
      click(at[2].x + 2, at[2].y)
      assertEquals("hello", inputText())
      assertTrue(textLines(below).isEmpty())
    }
  }
}

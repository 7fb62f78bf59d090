/*
 * UI tests for the editor composable. testEditor builds a simpleEditor model inside a focus
 * target, and the helpers turn text offsets into window points through the last recorded
 * EditorViewport, so tests can click at, drag between and sample pixels over characters.
 * Assertions check both the EditorModel (its text and primary selection) and the drawn pixels. The
 * theme is patched with red-foreground, magenta-background and hyperlink attribute keys.
 */
package elnovia.ui.components.editor

import andel.editor.Caret
import andel.editor.CaretPosition
import andel.editor.EditorScrollCommand
import andel.editor.MultiCaret
import andel.editor.select
import andel.editor.simpleEditor
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.FixedWidthSoftWrapBuilder
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.Interline
import andel.lines.LineBasedHeight
import andel.lines.Postline
import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.buildAction
import elnovia.model.components.editor.HoverableKind
import elnovia.model.components.editor.MarkupData
import elnovia.model.components.editor.RenderWhitespace
import elnovia.model.components.editor.TextAttributes
import elnovia.model.components.editor.TextAttributesKey
import elnovia.state
import elnovia.ui.components.FocusTarget
import elnovia.ui.components.scroll
import elnovia.ui.core.ScrollDirection
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.FakeClipboard
import elnovia.ui.testing.Ui
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import elnovia.ui.withModifier
import fleet.compose.foundation.contextActions
import fleet.util.openmap.BoundedOpenMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** An editor on [text] in a focus target of [modifier]'s size; returns its model. */
@Composable
private fun ElnoviaContext.testEditor(
  text: String, data: EditorData = EditorData(), modifier: Modifier = Modifier.size(300.dp, 120.dp), softWrap: Boolean = false,
  scrolled: Boolean = false,
): EditorModel {
  // Builds the simpleEditor state from text and softWrap with a FixedWidthSoftWrapBuilder;
  // remember then wraps it in a single EditorModel.
  val state = state {
    simpleEditor(Text.fromString(text), false, false, true, softWrap, 0L, FixedWidthSoftWrapBuilder(), BoundedOpenMap.emptyBounded())
  }
  val model = remember { EditorModel(state) }
  // The focus target takes the size modifier and is tracked as "editor" in editorBox, so its
  // bounds give the window origin that at() adds.
  FocusTarget(modifier.track(editorBox, "editor")) {
    val target = this
    // When scrolled is set, the editor sits in a vertical scroll that fills the target, so its
    // viewportRect moves as the wheel turns.
    if (scrolled) scroll(ScrollDirection.VERTICAL, modifier = Modifier.fillMaxSize()) { target.editor(model, data) }
    else editor(model, data)
  }
  return model
}

/** The bounds of the last [testEditor]'s focus target, which the editor fills. */
private val editorBox = Bounds()

/**
 * The last viewport in the data recorded under EDITOR_VIEWPORT_TEST_KEY.
 */
private fun Ui.viewport(): EditorViewport = data(EDITOR_VIEWPORT_TEST_KEY).last()

/** The window point of the caret position [offset], at mid-line. */
private fun Ui.at(offset: Long): Offset {
  val v = viewport()
  // The !! makes the helper fail for any offset the viewport cannot place.
  val p = v.offsetToPoint(offset)!!
  val box = editorBox["editor"]
  // The pair named top holds the viewport rect's (top, left). It is zero when there is no rect, as
  // when the editor is not scrolled.
  val top = v.viewportRect?.let { it.top to it.left } ?: (0.dp to 0.dp)
  return with(window.density) {
    // Subtracts the viewport origin, adds half a line height to land mid-line, and converts dp to
    // px before adding the box origin. For example, a point two lines down with the view scrolled
    // one line lands 1.5 line heights below the box top.
    Offset(box.left + (p.x - top.second).toPx(), box.top + (p.y - top.first + v.lineHeight / 2).toPx())
  }
}

/**
 * Clicks one pixel right of the offset's boundary, at mid-line, with an optional click count and
 * Shift.
 */
private fun Ui.clickAt(offset: Long, count: Int = 1, shift: Boolean = false) =
  at(offset).let { click(it.x + 1, it.y, shift = shift, count = count) }

/** The window rectangle of the text from [from] to [to] on one line. */
private fun Ui.span(from: Long, to: Long): Rect {
  val half = with(window.density) { viewport().lineHeight.toPx() / 2 }
  // Spans from the x of from to the x of to, one line high around from's line centre, so both
  // offsets must be on the same line.
  return Rect(at(from).x, at(from).y - half, at(to).x, at(from).y + half)
}

private val EditorModel.text get() = editor.document.text.view().charSequence().toString()
/**
 * Only the primary caret's selection; extra carets are not seen here.
 */
private val EditorModel.selection get() = editor.multiCaret.primaryCaret.selection

/**
 * True when blue exceeds red by more than 0.25. The tests use this to spot the caret and the
 * hovered link.
 */
private fun bluish(c: Color) = c.blue - c.red > 0.25f

class EditorTest {
  private lateinit var model: EditorModel
  private val b = Bounds()
  private val red = TextAttributesKey("test.red")
  private val magenta = TextAttributesKey("test.magenta")
  private val link = TextAttributesKey("test.link", HoverableKind.Hyperlink)
  private val theme = lightTheme.patch(
    red.key to TextAttributes(foreground = Color.Red), magenta.key to TextAttributes(background = Color.Magenta),
    link.key to TextAttributes(),
  )

  /**
   * Each triple becomes an interval spanning from to to with the given data, using its index as
   * the id.
   */
  private fun markup(vararg m: Triple<Long, Long, MarkupData>): Intervals<Long, MarkupData> =
    Intervals.fromIntervals(m.mapIndexed { i, (from, to, data) -> Interval(i.toLong(), from, to, false, false, data) })

  /** Text in its markup colours, markup and selection backgrounds, a caret while focused. */
  @Test
  fun drawsMarkupSelectionAndCaret() {
    ui({ model = testEditor("hello world\nsecond line", EditorData(markup = markup(Triple(0L, 5L, red), Triple(6L, 11L, magenta)))) },
      theme = theme) {
      // Antialiased red text: strong red, weaker green, and green and blue nearly equal.
      assertTrue(pixels(span(0, 5)) { it.red > 0.8f && it.green < 0.6f && Math.abs(it.green - it.blue) < 0.1f }.isNotEmpty())
      // There are more magenta pixels than four full rows across the span, so the background fills
      // the line height rather than a few glyph pixels.
      assertTrue(pixels(span(6, 11)) { it == Color.Magenta }.size > span(6, 11).width * 4)
      // Before any click there is no caret, so "cond" (offsets 14–18, on the line starting at 12)
      // has no bluish pixels.
      assertTrue(pixels(span(14, 18)) { bluish(it) }.isEmpty())
      // Offset 23 is the end of "second line", 12 + 11, and the caret must show around it.
      clickAt(23)
      assertTrue(pixels(span(22, 23).inflate(3f)) { bluish(it) }.isNotEmpty())
      model.mutate { select(12, 18) }
      update()
      val selection = theme.getOrNull(elnovia.model.editorScheme.selectionFocused.key)!!.background!!
      // After "second" (12–18) is selected, the focused selection background covers more than
      // three full rows of the span.
      assertTrue(pixels(span(14, 18)) { elnovia.ui.testing.near(it, selection) }.size > span(14, 18).width * 3)
    }
  }

  /** Click places the caret, Shift+click extends, drag selects, double and triple click select a word and a line. */
  @Test
  fun caretAndSelectionByMouse() {
    ui({ model = testEditor("hello world\nsecond line") }) {
      clickAt(3)
      assertEquals(TextRange(3, 3), model.selection)
      clickAt(8, shift = true)
      // Compared as sets because the order of the selection's start and end is not checked.
      assertEquals(setOf(3L, 8L), model.selection.let { setOf(it.start, it.end) })
      val from = at(1); val to = at(4)
      drag(from.x + 1, from.y, to.x + 1, to.y)
      assertEquals(setOf(1L, 4L), model.selection.let { setOf(it.start, it.end) })
      // A double click inside "world" selects 6–11; a triple click on the second line selects the
      // whole line, 12–23.
      clickAt(8, count = 2)
      assertEquals(TextRange(6, 11), model.selection)
      clickAt(15, count = 3)
      assertEquals(TextRange(12, 23), model.selection)
    }
  }

  /** Typing goes in at every caret and replaces a selection; Ctrl+V and a middle click paste. */
  @Test
  fun typingAndPaste() {
    val clipboard = FakeClipboard("P")
    ui({ CompositionLocalProvider(LocalClipboardManager provides clipboard) { model = testEditor("abcd") } }) {
      clickAt(0)
      // Two carets, at offsets 1 and 3. Typing inserts at both, and the second is shifted by the
      // first insertion, so "abcd" becomes "axbcxd".
      model.mutate { multiCaret = MultiCaret(listOf(Caret(CaretPosition(1, 1, 1), 0), Caret(CaretPosition(3, 3, 3), 1))) }
      update()
      type("x")
      assertEquals("axbcxd", model.text)
      // Selecting "ax" (0–2) and typing "Z" replaces it with "Zbcxd"; Ctrl+V then inserts the
      // clipboard "P" after "Z".
      model.mutate { select(0, 2) }
      update()
      type("Z")
      assertEquals("Zbcxd", model.text)
      key(Key.V, ctrl = true)
      assertEquals("ZPbcxd", model.text)
      // A middle click at the end, offset 6, pastes "P" there.
      at(6).let { click(it.x, it.y, PointerButton.Tertiary) }
      assertEquals("ZPbcxdP", model.text)
      key(Key.MoveHome)
      key(Key.DirectionRight)
      // Home, Right and Shift+Right select 1–2.
      key(Key.DirectionRight, shift = true)
      assertEquals(setOf(1L, 2L), model.selection.let { setOf(it.start, it.end) })
      key(Key.A, ctrl = true); key(Key.X, ctrl = true)
      assertEquals("", model.text)
      // Select-all then cut leaves the text empty and puts the whole previous text on the
      // clipboard.
      assertEquals("ZPbcxdP", clipboard.text)
    }
  }

  /** The wheel scrolls; a scroll command brings its offset into view; the caret stays visible while typing. */
  @Test
  fun scrolling() {
    val text = (0 until 30).joinToString("\n") { "line $it" }
    ui({ model = testEditor(text, modifier = Modifier.size(200.dp, 60.dp), scrolled = true) }) {
      // An offset counts as visible when its whole line lies inside the viewport rect, with 1 dp
      // slack at the bottom. An offset that cannot be placed counts as hidden.
      fun visible(offset: Long): Boolean {
        val p = viewport().offsetToPoint(offset) ?: return false
        val r = viewport().viewportRect!!
        return p.y >= r.top && p.y + viewport().lineHeight <= r.bottom + 1.dp
      }
      assertTrue(visible(0))
      wheel(20f, 20f, 2f)
      assertFalse(visible(0))
      val line25 = text.indexOf("line 25").toLong()
      model.mutate { scrollCommand = EditorScrollCommand(line25, line25, 10) }
      // The scroll command gets three updates to take effect.
      update(3)
      assertTrue(visible(line25))
      wheel(20f, 20f, -100f)
      assertTrue(visible(0))
      clickAt(0)
      // Ctrl+End moves the caret to the end, offset 229 (60 + 140 characters plus 29 newlines).
      // After typing "!" it sits at 230, which is text.length + 1.
      key(Key.MoveEnd, ctrl = true)
      type("!")
      assertTrue(visible(text.length.toLong() + 1))
    }
  }

  /** A popup shows below its offset and closes on an outside click; a hovered link is restyled and a click follows it. */
  @Test
  fun popupsAndHyperlinks() {
    var cancelled = 0
    var followed = 0
    // The popup is anchored at offset 6, and its onCancel counts calls and returns true.
    val popup = EditorPopup(EditorPopup.Position.Offset(6), "p", onCancel = { cancelled++; true }) {
      Box(Modifier.size(30.dp, 20.dp).background(Color.Magenta).track(b, "pop"))
    }
    // An action on the FollowHyperLink trigger that counts follows; it is attached through
    // contextActions in the second window.
    val follow = buildAction(ActionId("test.follow"), "Follow") {
      shortcut(CommonTrigger.FollowHyperLink)
      callback { followed++; stop() }
    }
    ui({ model = testEditor("see link here\nmore", EditorData(popups = listOf(popup))) }, height = 300) {
      update()
      val anchor = at(6)
      // The popup must start no higher than the anchor's mid-line and align its left edge with the
      // anchor within 2 px.
      assertTrue(b["pop"].top >= anchor.y)
      assertEquals(anchor.x, b["pop"].left, 2f)
      assertEquals(0, cancelled)
      // A click near the bottom-right of the 300-high window, away from the popup, must cancel it.
      click(290f, 280f)
      assertTrue(cancelled > 0)
    }
    ui({
      withModifier(Modifier.contextActions(follow)) {
        // "link" (4–8) is marked as a hyperlink, and the selector makes Hyperlink hoverable.
        model = testEditor("see link here\nmore", EditorData(markup = markup(Triple(4L, 8L, link)),
          hyperLinkSelector = { setOf(HoverableKind.Hyperlink) }))
      }
    }, theme = theme) {
      // The link's theme attributes are empty, so it has no bluish pixels until hovered; hovering
      // gives a hand pointer and a bluish restyle.
      assertTrue(pixels(span(4, 8)) { bluish(it) }.isEmpty())
      move(at(5).x + 2, at(5).y)
      assertEquals(PointerIcon.Hand, pointerIcon)
      assertTrue(pixels(span(4, 8)) { bluish(it) }.isNotEmpty())
      // Clicking the hovered link fires the follow action exactly once.
      click(at(5).x + 2, at(5).y)
      assertEquals(1, followed)
    }
  }

  /** An inlay is laid out at its offset; guides and whitespace draw when asked; soft wrap wraps at the width. */
  @Test
  fun inlaysGuidesWhitespaceAndSoftWrap() {
    val inlay = object : Inlay {}
    // One inlay at offset 2, drawn as a 12 × 8 dp magenta box.
    val data = EditorData(
      inlays = Intervals.fromIntervals(listOf(Interval(1L, 2L, 2L, false, false, inlay as Inlay))),
      inlayRenderer = { Box(Modifier.size(12.dp, 8.dp).background(Color.Magenta).track(b, "inlay")) },
    )
    ui({ model = testEditor("abcd", data) }) {
      update()
      val r = b["inlay"]
      // The inlay box must lie between the x of offsets 1 and 3.
      assertTrue(r.left >= at(1).x && r.right <= at(3).x, "$r between ${at(1)} and ${at(3)}")
    }
    // Renders "a    b" (four spaces, offsets 1–5) with the given whitespace mode and guides.
    fun whitespaceAndGuide(render: RenderWhitespace, guides: List<Int>, test: Ui.() -> Unit) =
      ui({ model = testEditor("a    b", EditorData(renderWhitespace = render, guides = guides)) }, test = test)
    // A band below the only text line, blank unless something such as a guide is drawn there.
    val below = Rect(0f, 60f, 300f, 100f)
    var plain = emptySet<Pair<Int, Int>>()
    whitespaceAndGuide(RenderWhitespace.None, emptyList()) {
      plain = pixels(span(1, 5)) { it != Color.White }
      assertTrue(pixels(below) { it != Color.White }.isEmpty())
    }
    // Drawing all whitespace adds non-white pixels over the spaces, compared with None.
    whitespaceAndGuide(RenderWhitespace.All, emptyList()) { assertTrue(pixels(span(1, 5)) { it != Color.White }.size > plain.size) }
    // A non-empty guide list leaves marks in the band below the text.
    whitespaceAndGuide(RenderWhitespace.None, listOf(10)) { assertTrue(pixels(below) { it != Color.White }.isNotEmpty()) }
    ui({ model = testEditor("one two three four five six seven", modifier = Modifier.size(80.dp, 120.dp), softWrap = true) }) {
      settle()
      // The long line wraps in the 80 dp editor into several text chunks, none wider than 80.
      assertTrue(viewport().textChunks.size > 1)
      assertTrue(viewport().textChunks.values.all { it.width <= 80 })
    }
  }

  /** An inline interline pushes the next line down by its height, a postline follows its line's text, folded text takes no room. */
  @Test
  fun interlinesPostlinesAndFolds() {
    val interline = object : Interline {
      override val propagateEvents = true
      override val placement = Interline.Placement.Inline
      // An inline interline at offset 0, two line heights tall.
      override val height = LineBasedHeight.fromRatio(2f)
    }
    val data = EditorData(
      interlines = Intervals.fromIntervals(listOf(Interval(1L, 0L, 0L, false, false, interline as Interline))),
      postlines = Intervals.fromIntervals(listOf(Interval(2L, 6L, 6L, false, false, object : Postline {} as Postline))),
      folds = Intervals.fromIntervals(listOf(Interval(3L, 16L, 20L, false, false, object : Fold {} as Fold))),
      interlineRenderer = { _, _ -> Box(Modifier.fillMaxSize().track(b, "interline")) },
      postlineRenderer = { _, _ -> Box(Modifier.size(10.dp).track(b, "postline")) },
    )
    ui({ model = testEditor("first\nsecond\nthird line", data) }) {
      update()
      val lineHeight = viewport().lineHeight
      val half = lineHeight.value / 2
      assertEquals(lineHeight * 3, viewport().offsetToPoint(6)!!.y)
      assertEquals(at(0).y + half, b["interline"].top, 1f)
      assertEquals(lineHeight.value * 2, b["interline"].height, 1f)
      // The postline follows the end of "second", offset 12, and shares that line's top.
      assertTrue(b["postline"].left >= at(12).x)
      assertEquals(at(6).y - half, b["postline"].top, 1f)
      // Folded text takes no width, so offsets 16 and 20 share the same x.
      assertEquals(at(16).x, at(20).x)
      // Hit testing on the line shifted down by the interline still maps the click to offset 8.
      clickAt(8)
      assertEquals(TextRange(8, 8), model.selection)
    }
  }
}

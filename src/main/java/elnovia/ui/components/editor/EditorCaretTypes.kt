/*
 * Draws carets. A CaretStyle says how a caret looks and carries the running blink alpha and pulse
 * size, and a CaretRenderer turns a caret rect, a direction and a style into drawing calls.
 * CaretDrawData bundles what one caret needs, including the glyph under it and an optional
 * laid-out label. The only renderer draws a thin bar, with its width and height scaled by the
 * pulse and its alpha taken from the blink. A process-wide state records the last focused editor:
 * trackActiveEditor writes it after composition and rememberUpdatedActiveEditorIdState reads it.
 */
package elnovia.ui.components.editor

import andel.editor.MultiCaret
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import elnovia.ElnoviaContext
import elnovia.model.Theme
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import java.awt.Toolkit

/** Which side of its point a caret covers: Right for right-to-left text. */
enum class CaretDirection { Left, Right }

/**
 * How a caret looks: its colour, renderer and animations. [blinkAlpha] and [sizeMultiplier] are
 * the running blink and pulse values (see `animateCaret`).
 */
data class CaretStyle(
  val originalColor: Color,
  val blinking: Boolean = true,
  val pulsing: Boolean = false,
  val smooth: Boolean = false,
  val respectVCol: Boolean = false,
  val label: String? = null,
  val caretRenderer: CaretRenderer = CaretRenderers.VerticalThin.caretRenderer,
  val blinkAlpha: State<Float> = Opaque,
  val sizeMultiplier: State<Float> = Opaque,
)

/**
 * A fixed 1f shared by every style that has no animation, meaning full opacity and normal size.
 */
private val Opaque: State<Float> = mutableStateOf(1f)

/** The caret style of the current theme: a blinking thin caret in the caret colour. */
@Composable
internal fun ElnoviaContext.defaultCaretStyle(): CaretStyle = CaretStyle(originalColor = theme[ThemeKeys.EditorCaretBackground])

/** Draws carets of one kind. */
interface CaretRenderer {
  /** The width the caret takes beside the text. */
  fun estimateWidth(density: Density, metrics: CharacterMetrics): Dp

  /**
   * Draws the caret for rect; glyph gives the character it covers, for renderers that draw over
   * it.
   */
  fun DrawScope.drawCaret(rect: Rect, direction: CaretDirection, style: CaretStyle, glyph: GlyphUnderCaret, theme: Theme)

  /** Marks which way the text at the caret runs. */
  fun DrawScope.drawDirection(rect: Rect, direction: CaretDirection, style: CaretStyle, theme: Theme)

  /** Draws the caret's label, e.g. a participant's name, above it. */
  fun DrawScope.drawLabel(textLayout: TextLayoutResult?, rect: Rect, direction: CaretDirection, style: CaretStyle, theme: Theme)
}

enum class CaretRenderers(val caretRenderer: CaretRenderer) {
  VerticalThin(VerticalThinCaretRenderer),
}

/** A bar of [Thickness] at the caret's edge, as high as the line. */
private object VerticalThinCaretRenderer : CaretRenderer {
  private val Thickness = 2.dp

  /**
   * Rounds the thickness to whole pixels, at least one, and converts back to dp. At density 1.25,
   * 2dp is 2.5px, which rounds to 3px and gives 2.4dp.
   */
  override fun estimateWidth(density: Density, metrics: CharacterMetrics): Dp =
    with(density) { Thickness.roundToPx().coerceAtLeast(1).toDp() }

  override fun DrawScope.drawCaret(rect: Rect, direction: CaretDirection, style: CaretStyle, glyph: GlyphUnderCaret, theme: Theme) {
    // The pulse scales both width and height; at 1f the bar is exactly the rounded thickness.
    val width = Thickness.roundToPx().coerceAtLeast(1) * style.sizeMultiplier.value
    val height = rect.height * style.sizeMultiplier.value
    // For right-to-left text the bar sits against the rect's right edge: a rect from 100 to 108
    // with width 2 gives x = 106.
    val x = if (direction == CaretDirection.Right) rect.right - width else rect.left
    // The bar is centred vertically on the rect, so a pulse grows it up and down equally; its
    // alpha follows the blink.
    drawRect(
      color = style.originalColor,
      topLeft = Offset(x, rect.center.y - height / 2),
      size = Size(width, height),
      alpha = style.blinkAlpha.value,
    )
  }

  override fun DrawScope.drawDirection(rect: Rect, direction: CaretDirection, style: CaretStyle, theme: Theme) {
    if (direction == CaretDirection.Right) {
      // A short flag at the top, pointing the way right-to-left text runs.
      val length = Thickness.toPx() * 2
      // The flag is twice the thickness long and one thickness high, placed at the rect's top
      // right, and it blinks with the caret.
      drawRect(style.originalColor, Offset(rect.right - length, rect.top), Size(length, Thickness.toPx()), alpha = style.blinkAlpha.value)
    }
  }

  override fun DrawScope.drawLabel(textLayout: TextLayoutResult?, rect: Rect, direction: CaretDirection, style: CaretStyle, theme: Theme) {
    if (textLayout == null) return
    val padding = 2.dp.toPx()
    // The label box is the text plus 2dp of padding on every side. It sits directly above the
    // caret rect, with its left edge on the caret, and the text is drawn inset by the padding.
    val size = Size(textLayout.size.width + 2 * padding, textLayout.size.height + 2 * padding)
    val topLeft = Offset(rect.left, rect.top - size.height)
    drawRoundRect(style.originalColor, topLeft, size, CornerRadius(padding))
    drawText(textLayout, topLeft = topLeft + Offset(padding, padding))
  }
}

/** A caret group with the style it is drawn in. */
data class StyledCaret(val caret: MultiCaret, val style: CaretStyle)

/** The glyph a caret covers: its width and how to draw it. */
class GlyphUnderCaret(val width: Dp, val draw: DrawScope.() -> Unit)

/** The laid-out label of a primary caret. */
class RenderLabelData(val textLayout: TextLayoutResult?)

/** Everything needed to draw one caret. */
class CaretDrawData(
  val caretRect: State<Rect>,
  val caretStyle: CaretStyle,
  val caretDirection: CaretDirection,
  val glyphUnderCaret: GlyphUnderCaret,
  val renderLabelData: RenderLabelData?,
)

/** Whether carets blink unless told otherwise: the desktop's cursor blink setting, where it has one. */
fun caretBlinkingEnabledDefault(): Boolean =
  (Toolkit.getDefaultToolkit().getDesktopProperty("awt.cursorBlinkRate") as? Int)?.let { it > 0 } ?: true

/** The editor that was focused last. */
private val ActiveEditorId: MutableState<EditorID?> = mutableStateOf(null)

/** The editor that was focused last; it changes whenever another editor takes focus. */
@Composable
fun rememberUpdatedActiveEditorIdState(): State<EditorID?> = ActiveEditorId

/** Records [editorId] as the active editor while [focused]. */
@Composable
internal fun trackActiveEditor(editorId: EditorID, focused: Boolean) {
  // SideEffect runs only after the composition is applied, so a composition that is dropped never
  // changes the active editor. An unfocused editor leaves the value as it is.
  if (focused) SideEffect { ActiveEditorId.value = editorId }
}

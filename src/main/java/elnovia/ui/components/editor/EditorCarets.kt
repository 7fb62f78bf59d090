/*
 * Draws the editor's carets on a Compose canvas, with blinking, pulsing and optional smooth
 * movement. EditorCarets picks the carets to show and asks the highlighter for one style per
 * multi-caret through animateCaret. It then builds one Cell per individual caret, which calls
 * prepareCaretDrawData only when that caret's offset lies in a text chunk of the viewport.
 * prepareCaretDrawData sizes the caret from the glyph under it, places it by virtual column and
 * direction, and lays out a label for primary carets. The Canvas reads every cell and passes
 * non-null results to the style's renderer through drawCaret.
 */
package elnovia.ui.components.editor

import andel.editor.Caret
import andel.editor.MultiCaret
import andel.text.TextRange
import andel.text.lineRange
import androidx.compose.animation.core.Ease
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateRectAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import elnovia.ElnoviaContext
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.density
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.text.characterIterators
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import elnovia.Cell
import elnovia.cell
import elnovia.memo
import elnovia.model.Theme
import elnovia.scope
import elnovia.ui.core.boundary

@Composable
internal fun EditorCarets(
  editorData: State<EditorData>,
  editorId: EditorID,
  focusState: FocusState?,
  viewport: State<EditorViewport>,
  monospacedFontMetrics: MonospacedFontMetrics,
  modifier: Modifier = Modifier
) = boundary {
  val data = editorData.value
  val text = data.text.view()
  val mainCaret = data.mainCaret
  val auxCarets = data.auxCarets
  val caretsHighlighter = data.caretsHighlighter
  val theme = data.theme

  val textMeasurer = rememberTextMeasurer(128)
  val activeEditorId = rememberUpdatedActiveEditorIdState()

  // the main caret is only shown while the editor has focus
  val carets = (if (focusState?.isFocused == true) {
    listOf(mainCaret)
  } else {
    emptyList()
  }) + auxCarets
  val styledCarets = carets.map { caret: MultiCaret ->
    scope(caret.primaryCaret.caretId) {
      // The highlighter receives this flag, and animateCaret uses it as a key of the blink
      // animation, so a change in which editor is active restarts the blink.
      val isActive = activeEditorId.value == editorId
      StyledCaret(
        caret = caret,
        style = animateCaret(caret, caretsHighlighter, isActive)
      )
    }
  }
  // Every multi-caret expands to its individual carets, and flatten at the end yields one
  // Cell<CaretDrawData?> per caret across all multi-carets.
  val caretsDrawData = styledCarets.map { styledMultiCaret: StyledCaret ->
    scope(styledMultiCaret.caret.primaryCaret.caretId) {
      styledMultiCaret.caret.carets.map { caret: Caret ->
        scope(caret.caretId) {
          // Only the primary caret of each multi-caret gets label data in prepareCaretDrawData.
          val isPrimary = styledMultiCaret.caret.primaryCaret == caret
          val style = styledMultiCaret.style
          cell {
            val vp = viewport.value
            val chunk = vp.textChunks.chunkAtOffset(caret.position.offset)
            // A caret whose offset is in no chunk of the viewport yields null, and the Canvas
            // skips it.
            if (chunk != null) {
              val line = text.lineAt(caret.offset.toInt())
              // The hard line range is the caret's whole document line, which prepareCaretDrawData
              // compares with the virtual column.
              val lineRange = text.lineRange(line)
              // A smooth style animates the rect between positions, and any other style jumps to
              // the new rect at once.
              val cursorPosition =
                if (style.smooth) SmoothCursorPosition
                else InstantCursorPosition
              prepareCaretDrawData(caret,
                                   isPrimary = isPrimary,
                                   caretStyle = style,
                                   theme = theme,
                                   monospacedFontMetrics = monospacedFontMetrics,
                                   textMeasurer = textMeasurer,
                                   cursorPosition = cursorPosition,
                                   chunk = chunk,
                                   caretHardLineRange = lineRange,
                                   spaceWidth = vp.spaceWidth)
            } else {
              null
            }
          }
        }
      }
    }
  }.flatten()
  Canvas(modifier) {
    // Each cell is read inside the draw lambda, and null results are skipped.
    caretsDrawData.forEach { caretDrawData: Cell<CaretDrawData?> ->
      read(caretDrawData)?.let { caretData ->
        drawCaret(caretData, theme)
      }
    }
  }
}

@Composable
private fun ElnoviaContext.animateCaret(multiCaret: MultiCaret,
                         caretsHighlighter: @Composable ElnoviaContext.(MultiCaret, Boolean) -> CaretStyle,
                         isActive: Boolean): CaretStyle {
  // A non-blinking style is returned unchanged, without blink alpha or size multiplier.
  var caretStyle = caretsHighlighter(multiCaret, isActive)
  if (caretStyle.blinking) {
    // Pulsing and blinking exclude each other. A pulsing caret keeps alpha fixed at 1 and animates
    // its size, while a blinking one toggles alpha and keeps its size multiplier at 1.
    val blinkAlpha = if (caretStyle.pulsing) remember { mutableStateOf(1f) } else caretBlinkAnimation(
      multiCaret.primaryCaret.position.offset, /* to reset for each new position*/
      isActive
    )
    val pulsationRate = if (caretStyle.pulsing) caretPulseAnimation() else remember { mutableStateOf(1f) }
    caretStyle = caretStyle.copy(blinkAlpha = blinkAlpha, sizeMultiplier = pulsationRate)
  }
  return caretStyle
}

@Composable
private fun caretPulseAnimation(): State<Float> {
  // The value swings from 1 to 1.2 in 200 ms and back in reverse mode, so one full pulse takes 400
  // ms.
  val pulsationRate = 1f
  val sizeMultiplier = 1.2f
  val transition = rememberInfiniteTransition()
  return transition.animateFloat(
    initialValue = pulsationRate,
    targetValue = sizeMultiplier,
    animationSpec = infiniteRepeatable(
      animation = tween(200),
      repeatMode = RepeatMode.Reverse
    )
  )
}

@Composable
private fun caretBlinkAnimation(vararg dependsOn: Any): State<Float> {
  // Keying remember and the effect on dependsOn gives each new primary offset or activity state a
  // fresh, fully visible caret and a restarted toggle loop. The alpha alternates 1, 0, 1, so one
  // full blink takes 1000 ms.
  val alpha = remember(*dependsOn) { mutableStateOf(1f) }
  LaunchedBackgroundEffect(*dependsOn) {
    // toggle visibility every 500 ms while the effect is alive
    while (coroutineContext.isActive) {
      delay(500)
      alpha.value =
        if (alpha.value == 1f) 0f
        else 1f
    }
  }
  return alpha
}


@Composable
private fun ElnoviaContext.prepareCaretDrawData(
  caret: Caret,
  isPrimary: Boolean,
  caretStyle: CaretStyle,
  theme: Theme,
  monospacedFontMetrics: MonospacedFontMetrics,
  textMeasurer: TextMeasurer,
  cursorPosition: @Composable (Rect) -> State<Rect>,
  chunk: TextChunk,
  caretHardLineRange: TextRange,
  spaceWidth: Dp
): CaretDrawData {
  // The caret's point in the chunk is computed before memo and captured by it.
  val originalPoint = chunk.offsetToPoint(caret.position.offset, density)
  val chunkText = chunk.text
  val chunkStart = chunk.start
  return memo {
    val fontRasterSettings = LocalFontRasterizationSettings.current
    val fontResources = LocalFontResources.current
    val iter = characterIterators.get()
    iter.setText(chunkText)
    // The offset is made relative to the chunk because the iterator runs over chunkText. The two
    // boundaries frame the character under the caret. For "ab" with the caret at 1, following
    // gives 2 and preceding gives 1, so the substring is "b". At the end of the text, a
    // non-positive result from following collapses both bounds to the offset.
    val offset = (caret.offset - chunkStart).toInt()
    val nextOffset = iter.following(offset).takeIf { it > 0 }
    val (rightOffset, leftOffset) =
      if (nextOffset != null) {
        val leftBound = iter.preceding(nextOffset).takeIf { it > 0 }
        nextOffset to (leftBound ?: offset)
      } else {
        offset to offset
      }
    val textSpec: TextSpec = theme.textSpec(TextStyleKeys.code)

    val color = caretStyle.originalColor
    // Each RGB channel is flipped and alpha is forced to 1, so a white caret draws its glyph in
    // black and the character stays readable over the caret.
    val invertedColor = Color(
      red = 1 - color.red,
      green = 1 - color.green,
      blue = 1 - color.blue,
      alpha = 1f)

    // Line breaks are stripped, and an empty result falls back to a space, so a caret at a line
    // end or text end is still one character wide.
    val charUnderCaret = chunkText
      .substring(leftOffset, rightOffset)
      .trim('\r', '\n')
      .takeIf { it.isNotEmpty() } ?: " "
    val glyph = run {
      val textLayout =
        remember(fontRasterSettings, textSpec, invertedColor, charUnderCaret) {
          textMeasurer.measure(text = charUnderCaret + "|",
                               style = composeStyle(invertedColor, TextStyleKeys.code,
                                                    theme = theme,
                                                    fontResources = fontResources,
                                                    fontRasterizationSettings = fontRasterSettings))
        }
      // The trailing "|" is measured together with the character, and one monospaced char width is
      // then subtracted. If "a|" is 16dp wide and charWidth is 8dp, the caret is 8dp wide. A wider
      // character gives a wider caret.
      val glyphWidth = with(density) {
        textLayout.multiParagraph.width.toDp() - monospacedFontMetrics.charWidth
      }
      GlyphUnderCaret(glyphWidth) {
        drawText(textLayout)
      }
    }
    val vCol = caret.vCol
    val dir = chunk.offsetToDirection(caret.position.offset)
    val caretPoint =
      if (caretStyle.respectVCol && vCol != null) {
        when {
          (caretHardLineRange.start + vCol <= caretHardLineRange.end) -> {
            originalPoint
          }
          else -> {
            // virtual column beyond the line end: shift by the missing spaces
            val otherX = spaceWidth * (vCol.toInt() - caretHardLineRange.length).toInt()
            originalPoint.copy(x = originalPoint.x + otherX)
          }
        }
      } else {
        originalPoint
      }
    val caretWidth = glyph.width
    val caretSize = with(density) {
      Size(caretWidth.toPx(), monospacedFontMetrics.effectiveLineHeight.toPx())
    }
    val caretRect = with(density) {
      cursorPosition(
        when (dir) {
          // A right-facing caret ends at the caret point, so the rect is shifted left by its own
          // width. Any other direction starts the rect at the point.
          CaretDirection.Right -> {
            Rect(
              offset = caretPoint.copy(x = caretPoint.x - caretWidth).toOffset(),
              size = caretSize
            )
          }
          else -> {
            Rect(
              offset = caretPoint.toOffset(),
              size = caretSize
            )
          }
        }
      )
    }
    // The label is measured in white with the default text style and no theme, and only when the
    // style has a label.
    val labelData: RenderLabelData? =
      if (isPrimary) {
        val labelLayout = caretStyle.label?.let { label ->
          val labelTextSpec = theme.get(TextStyleKeys.default)
          remember(fontRasterSettings, labelTextSpec, label) {
            textMeasurer.measure(text = label,
                                 style = composeStyle(Color.White,
                                                      textSpec = labelTextSpec,
                                                      theme = null,
                                                      fontResources = fontResources,
                                                      fontRasterizationSettings = fontRasterSettings))
          }
        }
        RenderLabelData(labelLayout)
      } else {
        null
      }

    CaretDrawData(
      caretRect = caretRect,
      caretStyle = caretStyle,
      caretDirection = dir,
      glyphUnderCaret = glyph,
      renderLabelData = labelData
    )
  }
}

/**
 * The style's renderer draws the caret body with its glyph, then the direction mark, then the
 * label if present, so each later layer paints over the earlier ones. The rect is read here at
 * draw time, so animated positions come from its current value.
 */
private fun DrawScope.drawCaret(caretDrawData: CaretDrawData, theme: Theme) {
  with(caretDrawData.caretStyle.caretRenderer) {
    drawCaret(
      caretDrawData.caretRect.value,
      caretDrawData.caretDirection,
      caretDrawData.caretStyle,
      caretDrawData.glyphUnderCaret,
      theme
    )

    drawDirection(
      caretDrawData.caretRect.value,
      caretDrawData.caretDirection,
      caretDrawData.caretStyle,
      theme
    )

    caretDrawData.renderLabelData?.let {
      drawLabel(
        it.textLayout,
        caretDrawData.caretRect.value,
        caretDrawData.caretDirection,
        caretDrawData.caretStyle,
        theme
      )
    }
  }
}

private val SmoothCursorPosition: @Composable (Rect) -> State<Rect> = { targetRect: Rect ->
  val density = LocalDensity.current
  key(density) {
    animateRectAsState(targetRect, animationSpec = tween(
      durationMillis = 80,
      easing = Ease
    ))
  }
}

/**
 * Returns a state that always holds the latest target rect, so the caret moves without any
 * animation.
 */
private val InstantCursorPosition: @Composable (Rect) -> State<Rect> = { targetRect: Rect ->
  rememberUpdatedState(targetRect)
}

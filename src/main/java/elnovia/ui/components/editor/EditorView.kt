package elnovia.ui.components.editor

import andel.editor.EditorScrollKind
import andel.lines.Line
import andel.lines.LineBasedHeight
import andel.lines.LinesLayout
import andel.text.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.TestDataKey
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.density
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.text.resolveFontMetrics
import fleet.compose.theme.theme
import fleet.compose.theme.util.round
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.sequences.Sequence
import elnovia.ElnoviaContext
import elnovia.memo
import elnovia.model.ActionContext
import elnovia.model.CommonDataKeys
import elnovia.model.components.editor.TextAttributesKey
import elnovia.model.editorScheme

/**
 * Being static, a new value recomposes the whole provided subtree rather than only its readers.
 */
val LocalCaretBlinkingEnabled: ProvidableCompositionLocal<Boolean> =
  staticCompositionLocalOf<Boolean> { caretBlinkingEnabledDefault() }

private fun defaultSelectionAttributes(focused: Boolean): TextAttributesKey =
  if (focused) {
    editorScheme.selectionFocused
  } else {
    editorScheme.selection
  }

/**
 * Rounds to the nearest whole line, so a viewport 310 high with lines of 20 counts as 16. A
 * missing viewport rect counts as 0 lines.
 */
fun IEditorViewport.viewportHeightInLines(): Long =
  viewportRect?.run {
    ((bottom - top) / lineHeight).roundToLong()
  } ?: 0L

private fun CharacterMetrics.toMonospacedFontMetrics() = MonospacedFontMetrics(
  fontSize = fontSize,
  monospaceSymbolWidth = width,
  lineHeight = lineHeight,
  topHalfLeading = topHalfLeading,
)

/**
 * Returns the character metrics for a single [character] measured as laid-out text
 * with the given [textSpec].
 */
@OptIn(ExperimentalTextApi::class)
@Composable
fun ElnoviaContext.paragraphCharacterMetrics(
  character: Char,
  textSpec: TextSpec,
  paragraphStyle: NoriaParagraphStyle,
): CharacterMetrics {
  val textMeasurer = rememberTextMeasurer()
  val text = character.toString()
  val density = LocalDensity.current
  val fontRasterizationSettings = LocalFontRasterizationSettings.current
  val fontResources = LocalFontResources.current
  val textLayoutResult = textMeasurer.measure(
    text = text,
    style = composeStyle(
      textSpec = textSpec,
      theme = theme,
      fontResources = fontResources,
      fontRasterizationSettings = fontRasterizationSettings,
    ),
  )
  // The height of the laid-out single character, so it includes whatever line spacing the composed
  // style adds.
  val lineHeight = textLayoutResult
    .multiParagraph.height

  val fontMetrics = resolveFontMetrics(textSpec.fontSpec)
  // Half of the gap between the laid-out line height and the font's own height. For example, a
  // 20px line with a 15px font gives 2.5, which is floored to 2px below. A font taller than the
  // line gives a negative value, which is clamped to 0.
  val topHalfLeading = (lineHeight - fontMetrics.metrics.height) / 2.0f
  return CharacterMetrics(
    fontSize = with(density) { textSpec.fontSpec.size.toDp() },
    lineHeight = with(density) { lineHeight.toDp() },
    width = with(density) {
      // A space uses the font's space width; every other character uses the shared symbol width.
      if (character == ' ') {
        fontMetrics.spaceWidth.toDp()
      } else {
        fontMetrics.symbolWidth.toDp()
      }
    },
    topHalfLeading = with(density) { floor(topHalfLeading).toDp().coerceAtLeast(0.dp) },
  )
}

/**
 * Returns the monospaced font metrics for a given [textSpec], derived from
 * the metrics of the '|' character.
 */
@Composable
fun ElnoviaContext.paragraphMonospacedFontMetrics(
  textSpec: TextSpec,
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
): MonospacedFontMetrics {
  return paragraphCharacterMetrics(
    character = '|',
    textSpec = textSpec,
    paragraphStyle = paragraphStyle,
  ).toMonospacedFontMetrics()
}

/**
 * Returns the character metrics for the given [character] using
 * the text spec of the editor.
 */
@Composable
fun ElnoviaContext.paragraphEditorCharacterMetrics(
  character: Char,
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
): CharacterMetrics {
  return paragraphCharacterMetrics(
    character = character,
    textSpec = editorTextSpec(),
    paragraphStyle = paragraphStyle,
  )
}

/**
 * Returns the monospaced font metrics for the text displayed in the editor.
 */
@Composable
fun ElnoviaContext.paragraphMonospacedEditorFontMetrics(
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
): MonospacedFontMetrics {
  return paragraphEditorCharacterMetrics(
    character = '|',
    paragraphStyle = paragraphStyle,
  ).toMonospacedFontMetrics()
}

/**
 * Returns the character metrics for a single character with the given
 * text style parameters, with the line height rounded to whole pixels.
 */
@Composable
private fun ElnoviaContext.gridAlignedCharacterMetrics(
  character: Char,
  textSpec: TextSpec,
): CharacterMetrics {
  val density = this.density
  val fontMetrics = resolveFontMetrics(textSpec.fontSpec)
  // An explicit line-height multiplier is applied to the font size and rounded to whole pixels.
  // For example, 13 × 1.5 = 19.5 at density 1 rounds to 20px. Otherwise the font's own spacing is
  // rounded instead.
  val roundedLineHeight = if (textSpec.lineHeight != null) {
    with(density) {
      (textSpec.fontSpec.size * textSpec.lineHeight).roundToPx()
    }
  } else {
    fontMetrics.spacing.round()
  }
  val characterWidth = if (character == ' ') {
    fontMetrics.spaceWidth
  } else {
    fontMetrics.symbolWidth
  }
  return with(density) {
    CharacterMetrics(
      fontSize = textSpec.fontSpec.size.toDp(),
      lineHeight = roundedLineHeight.toDp(),
      width = characterWidth.toDp(),
      topHalfLeading = (fontMetrics.metrics.leading / 2.0f).toDp().coerceAtLeast(0.dp),
    )
  }
}

/**
 * Returns the grid-aligned monospaced font metrics for a given [textSpec].
 */
@Composable
fun ElnoviaContext.gridAlignedMonospacedFontMetrics(textSpec: TextSpec): MonospacedFontMetrics {
  return gridAlignedCharacterMetrics(
    character = '|',
    textSpec = textSpec,
  ).toMonospacedFontMetrics()
}

/**
 * Returns the grid-aligned character metrics for the given [character] using
 * the text spec of the editor.
 */
@Composable
fun ElnoviaContext.gridAlignedEditorCharacterMetrics(
  character: Char,
): CharacterMetrics {
  val textSpec = editorTextSpec()
  return gridAlignedCharacterMetrics(
    character = character,
    textSpec = textSpec,
  )
}

/**
 * Returns the grid-aligned monospaced font metrics for the text displayed in the editor.
 */
@Composable
fun ElnoviaContext.gridAlignedMonospacedEditorFontMetrics(): MonospacedFontMetrics {
  return gridAlignedEditorCharacterMetrics(
    character = '|',
  ).toMonospacedFontMetrics()
}

@Composable
fun ElnoviaContext.editorLineHeight(): Dp = memo { editorLineHeightLambda() }

@Composable
fun ElnoviaContext.editorTextSpec(): TextSpec = theme.textSpec(TextStyleKeys.code)

fun LinesLayout.editorHeight(text: Text, lineHeight: Dp): Dp {
  // The line holding the last offset ends the layout. Its top plus its total height is in line
  // units, so 9 + 1 with 20dp lines gives 200dp.
  val lastLineInfo = line(text.charCount)
  return lastLineInfo.lineTop.plus(lastLineInfo.totalHeight).toRatio() * lineHeight
}

/**
 * Starts at the line containing the top edge, so a partly visible first line is included.
 */
fun LinesLayout.visibleLines(top: Dp, bottom: Dp, lineHeight: Dp): Sequence<Line> {
  val firstLine = line(
    lineBasedHeight = LineBasedHeight.fromRatio(top / lineHeight),
  )
  return lines(
    from = firstLine.from,
  )
    .takeWhile {
      // A line whose top lies exactly on the bottom edge is still included. The sequence is lazy
      // and stops at the first line below.
      it.lineTop.toRatio() * lineHeight <= bottom
    }
}

/**
 * Both axes get the same scroll kind.
 */
private fun ActionContext.withScrollKind(scrollKind: EditorScrollKind): ActionContext =
  put(CommonDataKeys.scrollCommandKindX, scrollKind, CommonDataKeys.scrollCommandKindX)
    .put(CommonDataKeys.scrollCommandKindY, scrollKind, CommonDataKeys.scrollCommandKindY)

private val EDITOR_VIEWPORT_TEST_KEY = TestDataKey<EditorViewport>("editor.widget.viewport.ref")
private val EDITOR_LAYOUT_CORD_TEST_KEY = TestDataKey<State<LayoutCoordinates?>>("editor.widget.layout.coordinates")

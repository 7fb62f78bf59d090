package elnovia.ui.components.editor

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePaint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.toPaint
import elnovia.ElnoviaContext
import elnovia.model.Theme
import elnovia.model.components.editor.RenderWhitespace
import org.jetbrains.skia.PathEffect

@Composable
private fun ElnoviaContext.EditorContent(
    editorData: EditorData,
    viewport: EditorViewport,
    metrics: MonospacedFontMetrics,
    size: IntSize,
    modifier: Modifier = Modifier,
) {
    val renderWhitespace = editorData.renderWhitespace
    Canvas(modifier = modifier) {
        // Order matters: indent guides and column guides are drawn after the text, so they paint
        // over it.
        renderTextChunks(editorData, viewport, metrics, renderWhitespace)
        renderIndentGuides(viewport.indentGuides, editorData.theme)
        renderGuides(editorData.guides, metrics.charWidth, size.height, editorData.theme[ThemeKeys.border])
    }
}

private fun DrawScope.renderTextChunks(
    editorData: EditorData,
    viewport: EditorViewport,
    metrics: MonospacedFontMetrics,
    renderWhitespace: RenderWhitespace
) {
    viewport.textChunks.forEach { (_, chunk) ->
        val (x, y) = chunk.position.roundToOffset()
        drawContext.transform.translate(x, y)
        renderTextChunk(
            chunk, metrics,
            whitespaceIndicatorColor = editorData.theme[ThemeKeys.editorWhitespaceIndicator],
            whitespaceTabColor = editorData.theme[ThemeKeys.editorTabsText],
            textColor = editorData.theme[ThemeKeys.textPrimary],
            renderWhitespace,
            viewport.spaceWidth
        )
        // Undoes this chunk's translation so each chunk is placed from the canvas origin; without
        // it the offsets would add up across chunks.
        drawContext.transform.translate(-x, -y)
    }
}

private fun DrawScope.renderGuides(
    guides: List<Int>,
    charWidth: Dp,
    height: Int,
    color: Color,
) {
    guides.forEach {
        // Rounded to whole pixels; for example, a charWidth of 7.5dp at column 80 gives 600dp,
        // converted at the current density.
        val x = (charWidth * it).roundToPx()
        drawLine(
            color = color,
            start = IntOffset(x, 0).let { Offset(it.x.toFloat(), it.y.toFloat()) },
            end = IntOffset(x, height).let { Offset(it.x.toFloat(), it.y.toFloat()) }
        )
    }
}

private fun DrawScope.renderIndentGuides(indentGuides: Collection<IndentGuide>, theme: Theme) {
    indentGuides.forEach { guide ->
        val textAttrs = theme.textAttrs(guide.key)
        val color = textAttrs.foregroundColor ?: theme[ThemeKeys.textPrimary]

        val pathEffect = when(textAttrs.decoration?.style) {
            // 5dp dashes with 3dp gaps, starting at phase 0; every other decoration style draws a
            // solid line.
            NoriaTextDecoration.Style.Dashed -> PathEffect.makeDash(floatArrayOf(Dp(5f).toPx(), Dp(3f).toPx()), 0f)
            else -> null
        }

        val paint = color.toPaint()
            .apply {
                this.pathEffect = pathEffect
                this.strokeWidth = Dp(1f).toPx()
            }
        val start = guide.top.toOffset()
        val end = guide.bottom.toOffset()

        // x is kept at 1px or more so a guide at the left edge is not drawn on the canvas boundary
        // itself.
        drawContext.canvas.drawLine(
            p1 = start.copy(x = start.x.coerceAtLeast(1f)),
            p2 = end.copy(x = end.x.coerceAtLeast(1f)),
            paint = paint.asComposePaint(),
        )
    }
}

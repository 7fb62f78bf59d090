// Stand-in for fleet.compose.foundation.culling.layout: a layout that composes its content for the part of
// itself that is visible in the window (Compose SubcomposeLayout + the previous frame's window bounds).
package fleet.compose.foundation.culling.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect

/** Measure scope of [CullingLayout]: [layout] gives the content the rectangle of the layout that is visible. */
interface CullingLayoutMeasureScope : MeasureScope {
  /** Sizes the layout to [width] x [height] and composes [content] for the visible rectangle (local pixels). */
  fun layout(width: Int, height: Int, content: @Composable (visible: IntRect) -> Unit): MeasureResult

  fun toDp(px: Number): Dp
}

@Composable
fun CullingLayout(modifier: Modifier = Modifier, measure: CullingLayoutMeasureScope.(Constraints) -> MeasureResult) {
  // Visible part of the layout in its own coordinates, as of the last placement; null until placed.
  var visible by remember { mutableStateOf<IntRect?>(null) }
  SubcomposeLayout(modifier.onGloballyPositioned { coordinates ->
    val bounds = coordinates.boundsInWindow()
    visible = if (bounds.isEmpty) IntRect.Zero
    else Rect(coordinates.windowToLocal(bounds.topLeft), bounds.size).roundToIntRect()
  }) { constraints ->
    CullingScope(this, visible).measure(constraints)
  }
}

private class CullingScope(
  private val scope: SubcomposeMeasureScope,
  private val visible: IntRect?,
) : CullingLayoutMeasureScope, MeasureScope by scope {
  override fun layout(width: Int, height: Int, content: @Composable (visible: IntRect) -> Unit): MeasureResult {
    val rect = (visible ?: IntRect(0, 0, width, height)).intersect(IntRect(0, 0, width, height))
    val placeables = scope.subcompose(Unit) { content(rect) }.map { it.measure(Constraints.fixed(width, height)) }
    return scope.layout(width, height) { placeables.forEach { it.place(0, 0) } }
  }

  override fun toDp(px: Number): Dp = px.toFloat().toDp()
}

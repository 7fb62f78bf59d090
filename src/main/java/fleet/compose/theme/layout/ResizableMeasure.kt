/*
 * Measures one child at a proposed size read from a state cell, clamps the result to the incoming
 * constraints, and places the child at the top-left corner. The extension function builds a fresh
 * measure object on each call and runs it at once.
 */
package fleet.compose.theme.layout

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import elnovia.StateCell

private class ResizableMeasure(
  private val boxScope: BoxWithConstraintsScope,
  private val size: StateCell<ProposedSize>
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
  override fun invoke(measureScope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
    val originalSize = size.value
    val coercedSize = originalSize.coerced(constraints, measureScope)
    // The coerced size tightens the constraints, so the child is measured at that size wherever
    // one is set.
    val measurePassSideConstraints = constraints.tighten(coercedSize, measureScope)
    val placeable = measurable.measure(measurePassSideConstraints)
    // A null width falls back to the child's measured width. Either way the result is clamped, so
    // 100.dp at density 2 gives 200 px, cut to 150 when maxWidth is 150.
    val width = constraints.constrainWidth(
      if (coercedSize.width != null) with(measureScope) { coercedSize.width.roundToPx() } else placeable.width
    )
    // Height follows the same rule as width, against the height bounds.
    val height = constraints.constrainHeight(
      if (coercedSize.height != null) with(measureScope) { coercedSize.height.roundToPx() } else placeable.height
    )
    return measureScope.layout(width, height) {
      placeable.place(0, 0)
    }
  }
}

/** Measures [measurable] at the size in [size], within [constraints]. */
internal fun MeasureScope.ResizableLayout(
  boxScope: BoxWithConstraintsScope,
  size: StateCell<ProposedSize>,
  measurable: Measurable,
  constraints: Constraints,
): MeasureResult = ResizableMeasure(boxScope, size)(this, measurable, constraints)

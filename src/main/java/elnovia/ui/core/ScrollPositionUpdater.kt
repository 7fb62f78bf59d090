/*
 * Each call builds a ScrollPositionRescaler from the stored sizes and densities, passes it to
 * update on the constrained scroll-state cell, and returns true regardless of whether the state
 * changed.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import elnovia.StateCell

internal class ScrollPositionUpdater(
  val constrainedScrollStateModel: StateCell<ScrollState>,
  val densityState: StateCell<Density>,
  val density: Density,
  val dpContentSize: DpSize,
  val layoutDensity: Density,
  val contentSize: IntSize,
  val scrollSize: IntSize,
) : (() -> Boolean) {
  override fun invoke(): Boolean {
    constrainedScrollStateModel.update(ScrollPositionRescaler(densityState, density, dpContentSize, layoutDensity, contentSize, scrollSize))
    return true
  }
}

/*
 * Turns a wheel delta from pixels into dp and scrolls the shared scroll state by it.
 */
package elnovia.ui.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import elnovia.StateCell
import elnovia.model.Propagate

internal class MouseWheelScrollHandler(
  val scrollStateModel: StateCell<ScrollState>,
  val propagate: Propagate,
) : (Density, Offset) -> Boolean {
  override fun invoke(density: Density, delta: Offset): Boolean {
    val dpOffset = with(density) { scrollByDelta(scrollStateModel, delta.x.toDp(), delta.y.toDp()) }
    // With STOP the event always counts as handled; otherwise only when scrollByDelta returned a
    // non-zero offset.
    return if (propagate == Propagate.STOP) {
      true
    }
    else {
      dpOffset != DpOffset.Zero
    }
  }
}

/*
 * Handles each drag step on the bottom border. It turns the pointer's vertical position into an
 * offset from the bottom edge recorded in OriginalBounds and hands that offset to updateHeight.
 */
package fleet.compose.theme.layout

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import fleet.compose.theme.events.DragPosition
import fleet.util.EnumSet
import elnovia.ClosureContext
import elnovia.StateCell

/**
 * Resizes by the bottom border. Positive below the bottom edge: bottom 200, y 230 gives +30.
 */
internal class BottomBorderHeightDrag(private val originalBounds: OriginalBounds,
                                      private val density: Density,
                                      private val growAxis: EnumSet<GrowAxis>,
                                      private val size: StateCell<ProposedSize>,
                                      private val popupConstraints: Constraints) : (ClosureContext, DragPosition) -> Unit {
  /**
   * Does nothing until originalBounds holds bounds.
   */
  override fun invoke(context: ClosureContext, position: DragPosition) {
    val bounds = originalBounds.value ?: return
    // The offset is measured from the recorded bottom edge, not from the box's current one.
    updateHeight(density, growAxis, size, originalBounds, popupConstraints, position.sourceRelative.y - bounds.bottom)
  }
}

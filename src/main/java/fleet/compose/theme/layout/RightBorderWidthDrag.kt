/*
 * Turns each drag of the right border into how far the pointer lies past the held right edge, and
 * passes that to updateWidth with the size cell and constraints.
 */
package fleet.compose.theme.layout

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import fleet.compose.theme.events.DragPosition
import fleet.util.EnumSet
import elnovia.ClosureContext
import elnovia.StateCell

internal class RightBorderWidthDrag(private val originalBounds: OriginalBounds,
                                   private val density: Density,
                                   private val growAxis: EnumSet<GrowAxis>,
                                   private val size: StateCell<ProposedSize>,
                                   private val popupConstraints: Constraints) : (ClosureContext, DragPosition) -> Unit {
  override fun invoke(context: ClosureContext, position: DragPosition) {
    // No update happens without held bounds. The local is a snapshot, and this.originalBounds
    // below passes the holder.
    val originalBounds = originalBounds.value ?: return
    // Pointer x minus right is positive when the pointer is outside, to the right. For example,
    // right 200 and x 230 give 30, and x 180 gives -20.
    updateWidth(
      density,
      growAxis,
      size,
      this.originalBounds,
      popupConstraints,
      position.sourceRelative.x - originalBounds.right
    )
  }
}

/*
 * Turns each drag of the top border into how far the pointer sits above the held top edge, and
 * passes that to updateHeight with the size cell and constraints.
 */
package fleet.compose.theme.layout

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import fleet.compose.theme.events.DragPosition
import fleet.util.EnumSet
import elnovia.ClosureContext
import elnovia.StateCell

internal class HorizontalBorderHeightDrag(private val originalBounds: OriginalBounds,
                                         private val density: Density,
                                         private val growAxis: EnumSet<GrowAxis>,
                                         private val size: StateCell<ProposedSize>,
                                         private val popupConstraints: Constraints) : (ClosureContext, DragPosition) -> Unit {
  override fun invoke(context: ClosureContext, position: DragPosition) {
    // No update happens while no bounds are held. The local is a snapshot, and this.originalBounds
    // below passes the holder itself.
    val originalBounds = originalBounds.value ?: return
    // Top minus pointer y is positive when the pointer is above the edge. For example, top 50 and
    // y 40 give 10, and y 70 gives -20.
    updateHeight(
      density,
      growAxis,
      size,
      this.originalBounds,
      popupConstraints,
      originalBounds.top - position.sourceRelative.y
    )
  }
}

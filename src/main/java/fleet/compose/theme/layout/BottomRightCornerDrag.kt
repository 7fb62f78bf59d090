/*
 * Turns each drag of the bottom-right corner into the pointer's distances past the held right and
 * bottom edges, and passes both to updateSize.
 */
package fleet.compose.theme.layout

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import fleet.compose.theme.events.DragPosition
import fleet.util.EnumSet
import elnovia.ClosureContext
import elnovia.StateCell

internal class BottomRightCornerDrag(private val originalBounds: OriginalBounds,
                                    private val density: Density,
                                    private val growAxis: EnumSet<GrowAxis>,
                                    private val size: StateCell<ProposedSize>,
                                    private val popupConstraints: Constraints) : (ClosureContext, DragPosition) -> Unit {
  override fun invoke(context: ClosureContext, position: DragPosition) {
    // Nothing is resized while the holder has no bounds. The local shadows the field, so
    // this.originalBounds below is the holder and not this snapshot.
    val originalBounds = originalBounds.value ?: return
    // A positive value means outward. For example, right 200 and pointer x 230 give distanceX 30,
    // and bottom 300 and pointer y 290 give distanceY -10.
    updateSize(density,
               growAxis,
               size,
               this.originalBounds,
               popupConstraints,
               distanceX = position.sourceRelative.x - originalBounds.right,
               distanceY = position.sourceRelative.y - originalBounds.bottom)
  }
}

/*
 * Serves as the onDragEnd of the bottom-right corner handle, and touches only the OriginalBounds
 * it shares with that box's other handlers.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class BottomRightCornerDragEnd(private val originalBounds: OriginalBounds): (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    // Clears the dragging flag that BottomRightCornerDragStart set for this drag.
    originalBounds.dragging = false
  }
}

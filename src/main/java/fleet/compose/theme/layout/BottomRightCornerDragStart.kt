/*
 * Serves as the onDragStart of the bottom-right corner handle, and touches only the OriginalBounds
 * it shares with that box's other handlers.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class BottomRightCornerDragStart(private val originalBounds: OriginalBounds): (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    // Sets the dragging flag that the matching BottomRightCornerDragEnd later clears.
    originalBounds.dragging = true
  }
}

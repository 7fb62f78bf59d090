package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class CornerDragEnd(private val originalBounds: OriginalBounds): (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    // Clears the dragging flag that CornerDragStart set for this drag.
    originalBounds.dragging = false
  }
}

package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class CornerDragStart2(private val originalBounds: OriginalBounds): (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    // Sets the dragging flag that the matching CornerDragEnd2 later clears.
    originalBounds.dragging = true
  }
}

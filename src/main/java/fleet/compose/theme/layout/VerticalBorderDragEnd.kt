package fleet.compose.theme.layout

import elnovia.ClosureContext

/**
 * Clears the dragging flag set when the vertical border drag started.
 */
private class VerticalBorderDragEnd(private val originalBounds: OriginalBounds): (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    originalBounds.dragging = false
  }
}

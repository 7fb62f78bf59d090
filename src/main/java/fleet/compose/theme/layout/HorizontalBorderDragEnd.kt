/*
 * When a horizontal-border drag ends, sets dragging to false on the shared originalBounds holder.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class HorizontalBorderDragEnd(private val originalBounds: OriginalBounds) : (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    originalBounds.dragging = false
  }
}

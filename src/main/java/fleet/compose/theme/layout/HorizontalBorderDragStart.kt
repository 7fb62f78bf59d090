/*
 * When a horizontal-border drag begins, sets dragging to true on the shared originalBounds holder.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class HorizontalBorderDragStart(private val originalBounds: OriginalBounds) : (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    originalBounds.dragging = true
  }
}

/*
 * Marks the shared bounds as dragging when a horizontal drag starts.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class HorizontalDragStart(private val originalBounds: OriginalBounds) : (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    originalBounds.dragging = true
  }
}

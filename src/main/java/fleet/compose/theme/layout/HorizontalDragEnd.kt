/*
 * Marks the shared bounds as no longer dragging when a horizontal drag ends.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class HorizontalDragEnd(private val originalBounds: OriginalBounds) : (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    originalBounds.dragging = false
  }
}

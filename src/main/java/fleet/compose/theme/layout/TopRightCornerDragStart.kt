/*
 * Drag-start callback for the top-right corner, a (ClosureContext) -> Unit that ignores its
 * context and acts only on its OriginalBounds.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

/**
 * Sets the dragging flag that the matching TopRightCornerDragEnd later clears.
 */
internal class TopRightCornerDragStart(private val originalBounds: OriginalBounds): (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    originalBounds.dragging = true
  }
}

/*
 * Drag-end callback for a vertical border drag, a (ClosureContext) -> Unit that ignores its
 * context and changes only the OriginalBounds it was built with.
 */
package fleet.compose.theme.layout

import elnovia.ClosureContext

internal class VerticalDragEnd(private val originalBounds: OriginalBounds): (ClosureContext) -> Unit {
  override fun invoke(context: ClosureContext) {
    // Clears the dragging flag set when the vertical border drag started.
    originalBounds.dragging = false
  }
}

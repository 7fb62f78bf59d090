/*
 * Stores each set of layout coordinates it receives in the shared bounds, replacing the earlier
 * value.
 */
package fleet.compose.theme.layout

import androidx.compose.ui.layout.LayoutCoordinates
import elnovia.ClosureContext

internal class LayoutCoordinatesSetter(private val originalBounds: OriginalBounds) : (ClosureContext, LayoutCoordinates) -> Unit {
  override fun invoke(context: ClosureContext, coordinates: LayoutCoordinates) {
    originalBounds.layoutCoordinates = coordinates
  }
}

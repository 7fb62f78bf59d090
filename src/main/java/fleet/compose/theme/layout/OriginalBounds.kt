/*
 * Keeps a snapshot, in dp and window space, of a layout's bounds, taken whenever dragging is set
 * to true.
 */
package fleet.compose.theme.layout

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpRect

class OriginalBounds(private val density: Density) {
  var value: DpRect? = null

  var layoutCoordinates: LayoutCoordinates? = null

  var dragging: Boolean = false
    set(dragging) {
    field = dragging
    // Setting dragging to false leaves the last snapshot in place, and setting it to true again
    // takes a new one.
    val layoutCoordinates = layoutCoordinates
    if (dragging && layoutCoordinates != null) {
      value = with(density) { layoutCoordinates.boundsInWindow().toDpRect() }
    }
  }
}

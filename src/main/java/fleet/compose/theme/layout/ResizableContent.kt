/*
 * Wraps resizable content in a Box whose measuring is handed to ResizableLayout and whose global
 * position goes to LayoutCoordinatesSetter with originalBounds. The top-level update functions
 * turn a drag distance into a new ProposedSize in the shared size cell. Each one adds the distance
 * to the width or height held in OriginalBounds, doubling it for an axis listed in growAxis, and
 * clamps the result to the popup constraints converted to dp. They start from the stored bounds,
 * not from the current size, so a distance counts from the start of the drag. The size stays
 * unchanged until bounds have been captured.
 */
package fleet.compose.theme.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.Edge
import fleet.util.EnumSet
import elnovia.ElnoviaContext
import elnovia.StateCell

/**
 * Performs measuring and layout for resizable content.
 */
internal class ResizableContent(private val size: StateCell<ProposedSize>,
                               private val originalBounds: OriginalBounds,
                               private val builder: @Composable BoxScope.() -> Unit,
                               private val borders: EnumSet<Edge>,
                               private val density: Density,
                               private val growAxis: EnumSet<GrowAxis>) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable override fun invoke(containerConstraints: BoxWithConstraintsScope) {
    // The container's constraints become the clamp range that the content passes to the update
    // functions.
    val popupConstraints = containerConstraints.constraints
    // propagateMinConstraints makes the Box pass its incoming minimum constraints on to its
    // content.
    Box(Modifier.layout { measurable, constraints ->
                          ResizableLayout(containerConstraints, size, measurable, constraints)
                        }
          .onGloballyPositioned { coordinates ->
                                LayoutCoordinatesSetter(originalBounds)(ElnoviaContext.Default, coordinates)
                              },
        propagateMinConstraints = true
    ) { ResizableBoxContent(builder, borders, originalBounds, density, growAxis, size, popupConstraints) }
  }
}

    /**
     * Updates build out size to desired values.
     */
    internal fun updateSize(density: Density,
                   growAxis: EnumSet<GrowAxis>,
                   size: StateCell<ProposedSize>,
                   originalBounds: OriginalBounds,
                   popupConstraints: Constraints,
                   distanceX: Dp? = null,
                   distanceY: Dp? = null) {
      // Throws IllegalArgumentException when both distances are null.
      require(distanceX != null || distanceY != null)

      val growBothSidesX = growAxis.contains(GrowAxis.HORIZONTAL)
      val growBothSidesY = growAxis.contains(GrowAxis.VERTICAL)

      // Each axis is rebuilt from the stored bounds plus the full distance, so repeated calls with
      // the same distance give the same size.
      size.update { (width, height) ->
        val originalBounds = originalBounds.value ?: return@update ProposedSize(width, height)

        val newWidth = if (distanceX != null) {
          val newWidth = if (growBothSidesX) {
            // For example, with an original width of 200dp, a distanceX of 30dp and HORIZONTAL
            // set, the result is 260dp. Without HORIZONTAL it is 230dp.
            distanceX * 2
          }
          else {
            distanceX
          }
          // The width comes from the rectangle stored at drag start, not from the current state
          // value.
          val originalWidth = originalBounds.right - originalBounds.left
          (originalWidth + newWidth).coerceIn(with(density) { popupConstraints.minWidth.toDp() },
                                              with(density) { popupConstraints.maxWidth.toDp() })
        }
        else {
          // An axis with no distance keeps its current value.
          width
        }

        val newHeight = if (distanceY != null) {
          val newHeight = if (growBothSidesY) {
            distanceY * 2
          }
          else {
            distanceY
          }
          val originalHeight = originalBounds.bottom - originalBounds.top
          (originalHeight + newHeight).coerceIn(with(density) { popupConstraints.minHeight.toDp() },
                                                with(density) { popupConstraints.maxHeight.toDp() })
        }
        else {
          height
        }
        ProposedSize(newWidth, newHeight)
      }
    }


    /**
     * Updates build out width to desired value.
     */
    internal fun updateWidth(density: Density,
                    growAxis: EnumSet<GrowAxis>,
                    size: StateCell<ProposedSize>,
                    originalBounds: OriginalBounds,
                    popupConstraints: Constraints,
                    distance: Dp) {

      // This mirrors updateSize for the horizontal axis, but this function never touches the
      // height.
      val growBothSides = growAxis.contains(GrowAxis.HORIZONTAL)

      size.update { (width, height) ->
        val originalBounds = originalBounds.value ?: return@update ProposedSize(width, height)
        // The distance is in dp; it is doubled when HORIZONTAL is set, like updateSize.
        val newWidth = ((if (growBothSides) {
          distance * 2
        }
                         else {
                           distance
                         })
                        )
        val originalWidth = originalBounds.right - originalBounds.left
        // Pixel constraints become dp before clamping. For example, a maxWidth of 500px at density
        // 2 is 250dp, so a requested 260dp is cut to 250dp.
        val newSize = (originalWidth + newWidth).coerceIn(with(density) { popupConstraints.minWidth.toDp() },
                                                          with(density) { popupConstraints.maxWidth.toDp() })
        ProposedSize(newSize, height)
      }
    }

    /**
     * Updates build out height to desired value.
     */
    internal fun updateHeight(density: Density,
                     growAxis: EnumSet<GrowAxis>,
                     size: StateCell<ProposedSize>,
                     originalBounds: OriginalBounds,
                     popupConstraints: Constraints,
                     distance: Dp) {
      // Only VERTICAL matters here, and it doubles the height growth just as in updateSize.
      val growBothSides = growAxis.contains(GrowAxis.VERTICAL)

      size.update { (width, height) ->
        val originalBounds = originalBounds.value ?: return@update ProposedSize(width, height)

        val newHeight = ((if (growBothSides) {
          distance * 2
        }
                          else {
                            distance
                          })
                         )
        val originalHeight = originalBounds.bottom - originalBounds.top
        // A negative distance can shrink the height, but never below minHeight converted to dp.
        val newSize = (originalHeight + newHeight).coerceIn(with(density) { popupConstraints.minHeight.toDp() },
                                                            with(density) { popupConstraints.maxHeight.toDp() })
        // The width is carried over from the current state unchanged.
        ProposedSize(width, newSize)
      }
    }

/*
 * Produces an updated scroll state for new layout sizes: the position is rescaled if the density
 * changed, converted to pixels, clamped to the content and viewport, and stored back in dp with
 * the new content and scroll sizes. An unspecified or non-finite position leaves the state
 * unchanged.
 */
package elnovia.ui.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import elnovia.StateCell
import elnovia.readNonReactive

internal class ScrollPositionRescaler(
  val densityState: StateCell<Density>,
  val density: Density,
  val dpContentSize: DpSize,
  val layoutDensity: Density,
  val contentSize: IntSize,
  val scrollSize: IntSize,
) : (ScrollState) -> ScrollState {
  override fun invoke(scrollState: ScrollState): ScrollState {
    // On a density change, keep the position proportional to the content size
    val newPosition = if (scrollState.contentSize != null && readNonReactive(densityState) != density) {
      // Records the new density so the rescale happens once per change.
      densityState.update(ConstantDensity(density))
      // Example: position y 50dp of old content height 200dp with new dp content height 300dp
      // gives 300 × (50 / 200) = 75dp.
      DpOffset(
        dpContentSize.width * (scrollState.position.x / scrollState.contentSize!!.width),
        dpContentSize.height * (scrollState.position.y / scrollState.contentSize!!.height),
      )
    }
    else {
      scrollState.position
    }
    // Guards the pixel conversion against NaN or infinite coordinates.
    return if (newPosition != DpOffset.Unspecified &&
               layoutDensity.toOffset(newPosition).x.let { !it.isInfinite() && !it.isNaN() } &&
               layoutDensity.toOffset(newPosition).y.let { !it.isInfinite() && !it.isNaN() }) {
      layoutDensity.run {
        scrollState.copy(
          position = clampScrollPosition(this.toOffset(newPosition).round(), contentSize, scrollSize).let {
            Offset(it.x.toFloat(), it.y.toFloat()).toDpOffset()
          },
          contentSize = DpSize(contentSize.width.toDp(), contentSize.height.toDp()),
          scrollSize = DpSize(scrollSize.width.toDp(), scrollSize.height.toDp()),
        )
      }
    }
    else {
      scrollState
    }
  }
}

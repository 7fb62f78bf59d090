/*
 * Renders a scroll node's single child clipped to the scroll size, saving and restoring the canvas
 * around it.
 */
package elnovia.ui.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import elnovia.StateCell

public class ScrollNodeRenderer(
  val scrollSize: IntSize,
  scrollContainerId: RenderId,
  constrainedScrollStateModel: StateCell<ScrollState>,
) : ScrollNode(
  scrollSize,
  scrollContainerId,
  constrainedScrollStateModel,
) {
  override fun RenderContext.render(viewport: IntRect) {
    val rect = Rect(Offset.Zero, scrollSize.toSize())
    _canvas.save()
    try {
      // Shifted to the canvas origin before clipping.
      _canvas.clipRect(rect.translate(_canvas.origin))
      // single() throws unless exactly one child exists; any failure is logged and restore still
      // runs.
      renderChild(children.single(), viewport)
    }
    catch (x: Throwable) {
      ElnoviaLogger.logger.error(x, "error on render")
    }
    finally {
      _canvas.restore()
    }
  }
}

package elnovia.ui.testing

import androidx.compose.ui.unit.Density
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LayoutNode
import org.jetbrains.skia.Bitmap

/**
 * An offscreen window made by [testWindow]: its content rendered into [bitmap], with the live root
 * [layoutNode] and [focusNode] and the [density] it renders at.
 */
interface TestWindow : AutoCloseable {
  val layoutNode: LayoutNode?
  val bitmap: Bitmap
  val density: Density
  val focusNode: FocusNode

  /** Runs pending updates, recomposes and redraws. */
  fun update()

  override fun close()
}

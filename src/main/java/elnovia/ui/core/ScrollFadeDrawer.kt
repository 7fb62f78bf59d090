/*
 * Draws the content, then paints fade edges over it using the configured color and width and the
 * scroll state read via the outer context.
 */
package elnovia.ui.core

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.components.FadeOptions
import elnovia.ui.components.drawScrollFadeEdges

internal class ScrollFadeDrawer(
  val fadeOptions: FadeOptions?,
  val scrollStateModel: StateCell<ScrollState>,
  val outerContext: ElnoviaContext,
) : (ContentDrawScope) -> Unit {
  override fun invoke(scope: ContentDrawScope) {
    scope.drawContent()
    scope.drawScrollFadeEdges(
      fadeOptions!!.color,
      fadeOptions.width,
      ScrollFadeModelReader(outerContext, scrollStateModel),
    )
  }
}

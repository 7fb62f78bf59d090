// Stand-in for the forked Compose `renderWithLayerScope` (package androidx.compose.ui.graphics): the root
// entry of rendering a layout-node tree into a RenderContext's Skia canvas.
package androidx.compose.ui.graphics

import androidx.compose.ui.unit.IntRect
import elnovia.ui.core.LayoutNode
import elnovia.ui.core.RenderContext

/** Renders this node (a UI root draws its whole scene) into [renderContext], limited to [viewport]. */
context(renderContext: RenderContext)
fun LayoutNode.renderWithLayerScope(viewport: IntRect) {
  renderContext.render(viewport)
}

/*
 * Builds overlay placements that draw a child editor's interline widgets inside the anchor bounds
 * of the parent's interline host. Each widget is measured without limits. It is placed at the
 * anchor's left edge, at the anchor's top plus the widget's top offset, shifted right by its left
 * offset, and clipped to the anchor's remaining width.
 */
package elnovia.ui.components.editor

import androidx.compose.ui.unit.Constraints
import elnovia.ElnoviaContext
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.OverlayData
import elnovia.ui.core.Placement
import elnovia.ui.core.placement

// Overlay placement of the interline widgets in the parent editor's interline host.
internal class InterlinePlacementLambda(
    private val interlinesWithLayouts: List<Pair<InterlineWidget, LayoutBuilder>>
) : Function2<ElnoviaContext, OverlayData, List<Placement>> {
    override fun invoke(scopeContext: ElnoviaContext, overlayData: OverlayData): List<Placement> {
        return scopeContext.placement {
            interlinesWithLayouts.mapNotNull { (interlineWidget, layout) ->
                val line = overlayData.anchorBounds.takeIf { !it.isEmpty }
                // The anchor check runs for each widget but depends only on overlayData. An empty
                // anchor therefore drops every widget, and the mapped list comes out empty.
                if (line != null) {
                        // Both axes are unbounded, so each widget is measured at its own size. The
                        // clip below limits only its right edge.
                        val constraints = Constraints(
                        minWidth = 0,
                        maxWidth = Constraints.Infinity,
                        minHeight = 0,
                        maxHeight = Constraints.Infinity
                    )
                    
                   // Only the draw function of the measured thunk is kept.
                   val drawWidget = layout(constraints, this).draw
                    

                    // Example: with an anchor at left 40, top 100, width 300 and a widget at left
                    // 24, top 18, the placement sits at (40, 118). Drawing is then shifted 24 to
                    // the right and clipped at x = 276 in that shifted space, which is the
                    // anchor's right edge, 340.
                    Placement(
                        x = line.left.toFloat(),
                        y = (line.top + interlineWidget.top).toFloat(),
                        draw = { drawScope, canvas ->
                            drawScope.withTransform(
                                transformBlock = {
                                    translate(
                                        left = interlineWidget.left.toFloat(),
                                        top = 0f,
                                    )
                                },
                                drawTransform = {
                                    drawContext.canvas.save()
                                    drawContext.canvas.clipRect(
                                        left = 0f,
                                        top = 0f,
                                        bottom = Float.MAX_VALUE,
                                        right = line.width.toFloat() - interlineWidget.left,
                                    )
                                }) {
                                drawWidget(drawScope, canvas)
                            }
                        }
                    )
                } else {
                    null
                }
            }
        }

    }
}

/*
 * Builds a pointer area that shows the given hover icon, stops mouse input from passing through,
 * and forwards drag start, drag end and drag movement to the constructor callbacks. Nested runtime
 * closures wrap each layer in turn: a layout reference for the area, the mouse blocker, and a
 * modifier that sets the icon around the draggable handler. Drag positions are moved from the
 * area's local space to root space through the layout reference before they reach onDrag. The
 * screen-relative part passes through unchanged. Each enterScope is paired with an exitScope on
 * the same context at the end of its block.
 */
package fleet.compose.theme.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import fleet.compose.theme.components.draggable
import fleet.compose.theme.density
import fleet.compose.theme.events.DragPosition
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.ui.components.mouseBlocker
import elnovia.ui.core.LayoutRef
import elnovia.ui.core.layoutRef
import elnovia.ui.events.HandlerScope
import elnovia.ui.withModifier

internal class DraggableAreaBlock(
  private val pointerIcon: PointerIcon,
  private val onDragStart: (ClosureContext) -> Unit,
  private val onDragEnd: (ClosureContext) -> Unit,
  private val onDrag: (ClosureContext, DragPosition) -> Unit
) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    elnovia.impl.Runtime.enterScope(context, 1150)
    // The layout reference made here is captured by the inner closures, so the drag handler can
    // look up this area's current coordinates.
    context.layoutRef(
      elnovia.impl.Runtime.closure<@Composable ElnoviaContext.(LayoutRef) -> Unit>(
        arrayOf<Any?>(pointerIcon, onDragStart, onDragEnd, onDrag),
        @Composable fun ElnoviaContext.(areaLayoutRef: LayoutRef) {
          elnovia.impl.Runtime.enterScope(this, 1149)
          mouseBlocker(
            elnovia.impl.Runtime.closure<@Composable ElnoviaContext.() -> Unit>(
              arrayOf<Any?>(pointerIcon, onDragStart, onDragEnd, areaLayoutRef, onDrag),
              @Composable fun ElnoviaContext.() {
                elnovia.impl.Runtime.enterScope(this, 1148)
                withModifier(
                  Modifier.pointerHoverIcon(pointerIcon),
                  elnovia.impl.Runtime.closure<@Composable ElnoviaContext.() -> Unit>(
                    arrayOf<Any?>(onDragStart, onDragEnd, areaLayoutRef, onDrag),
                    @Composable fun ElnoviaContext.() {
                      // Density is read in the composable scope and captured, so the handler can
                      // convert to Dp later.
                      val density = density
                      elnovia.impl.Runtime.enterScope(this, 1147)
                      draggable(
                        onDragStart = elnovia.impl.Runtime.closure(
                          arrayOf<Any?>(onDragStart),
                          fun HandlerScope.(_: DragPosition) {
                            // The start position is dropped, and only the handler scope reaches
                            // the callback.
                            onDragStart(this)
                          }
                        ),
                        elnovia.impl.Runtime.closure(
                          arrayOf<Any?>(onDragEnd),
                          fun HandlerScope.() {
                            onDragEnd(this)
                          }
                        ),
                        elnovia.impl.Runtime.closure(
                          arrayOf<Any?>(areaLayoutRef, density, onDrag),
                          fun HandlerScope.(position: DragPosition) {
                            // The node or its coordinates can be null before the area is laid out.
                            // In that case the event is skipped and onDrag is not called.
                            val coordinates = areaLayoutRef.node?.coordinates
                            if (coordinates != null) {
                              // Source-relative position is reported in the drag area's local space; convert it to root space
                              val sourceRelative = with(density) {
                                // With the area 40 px from the root's left edge, a local x of 10
                                // px becomes 50 px, which is then turned into Dp.
                                coordinates.localToRoot(position.sourceRelative.toOffset()).toDpOffset()
                              }
                              // Only the source-relative part is rewritten, and screenRelative is
                              // forwarded as received.
                              onDrag(
                                this,
                                DragPosition(
                                  sourceRelative,
                                  position.screenRelative,
                                )
                              )
                            }
                          }
                        ),
                        elnovia.impl.Runtime.closure(
                          arrayOf<Any?>(),
                          fun HandlerScope.() {
                          }
                        )
                      )
                      elnovia.impl.Runtime.exitScope(this)
                    }
                  )
                )
                elnovia.impl.Runtime.exitScope(this)
              }
            )
          )
          elnovia.impl.Runtime.exitScope(this)
        }
      )
    )
    elnovia.impl.Runtime.exitScope(context)
  }
}

// Stand-in for the forked Compose `materialize(Modifier)` (package androidx.compose.ui), which gives the
// pointer-input filter of a modifier without a composer: the filter carries the modifier, and the layout
// engine (elnovia.ui.core) applies it to the node's box.
package androidx.compose.ui

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputFilter
import androidx.compose.ui.input.pointer.PointerInputModifier
import androidx.compose.ui.unit.IntSize

/** [modifier] as a [PointerInputModifier]; its filter hands [modifier] to the node it is set on. */
fun materialize(modifier: Modifier): Modifier = ModifierPointerInput(ModifierInputFilter(modifier))

private class ModifierPointerInput(override val pointerInputFilter: PointerInputFilter) : PointerInputModifier

/**
 * Carries [modifier] to a layout node. Compose never attaches this filter: the node's box applies
 * [modifier] itself, so Compose's pointer input of [modifier] handles the events.
 */
internal class ModifierInputFilter(val modifier: Modifier) : PointerInputFilter() {
  override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) = Unit

  override fun onCancel() = Unit
}

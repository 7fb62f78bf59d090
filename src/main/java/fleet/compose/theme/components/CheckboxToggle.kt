/*
 * Makes a pointer handler that ignores its arguments and sets the checkbox item to the opposite of
 * its current state.
 */
package fleet.compose.theme.components

import androidx.compose.ui.input.pointer.PointerInputChange
import elnovia.ui.events.HandlerScope

internal val checkboxToggle = { item: MenuItem.CheckboxAction -> { _: HandlerScope, _: PointerInputChange ->
  item.onChange(!item.state())
} }

// Stand-in for the framework's keyboard-modifier state (elnovia.ui.events): the modifier keys held
// down, as the latest key or pointer event reported them.
package elnovia.ui.events

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import elnovia.windowManagement.api.ModifierKey
import elnovia.windowManagement.api.ModifiersState
import elnovia.windowManagement.extensions.ALT_OPTION
import elnovia.windowManagement.extensions.SHIFT

object KeyboardModifiers {
  /** Modifier keys held during the latest input event. */
  var state: ModifiersState by mutableStateOf(ModifiersState.NONE)
    private set

  operator fun invoke(): ModifiersState = state

  /** Records the modifier keys an input event reported. */
  internal fun update(shift: Boolean, alt: Boolean) {
    val next = ModifiersState(setOfNotNull(ModifierKey.SHIFT.takeIf { shift }, ModifierKey.ALT_OPTION.takeIf { alt }))
    if (next != state) state = next
  }
}

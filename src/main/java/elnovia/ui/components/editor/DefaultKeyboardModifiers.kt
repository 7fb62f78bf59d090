/*
 * Supplies a keyboard-modifier provider that always reports no modifiers.
 */
package elnovia.ui.components.editor

import elnovia.windowManagement.api.ModifiersState

internal object DefaultKeyboardModifiers : () -> ModifiersState {
    override fun invoke(): ModifiersState = ModifiersState.NONE
}

/*
 * Gives each button action constant an ActionId built from its string key.
 */
package fleet.compose.theme.components

import elnovia.model.ActionId

enum class ButtonActionIds(id: String) {
    Activation("button-activation");

    val id = ActionId(id)
}

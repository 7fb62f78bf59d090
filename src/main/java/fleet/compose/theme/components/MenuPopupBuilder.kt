/*
 * Composes the menu host under a context-menu click modifier. The modifier is given a PressHandler
 * bound to this node's focus node and the shared menu state cell.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.core.focusNode
import elnovia.ui.withModifier

internal class MenuPopupBuilder(
  private val menuHostBuilder: @Composable (ElnoviaContext) -> Unit,
  private val density: Density,
  private val menuState: StateCell<MenuState?>
) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    // The focus node is read here, during composition, so later presses build their action context
    // from it.
    val focusNode = context.focusNode
    context.withModifier(
      Modifier.contextMenuClickableModifier(
        PressHandler(density, focusNode, menuState)
      ), { MenuHostModifierBuilder(menuHostBuilder)(this) }
    )
  }
}

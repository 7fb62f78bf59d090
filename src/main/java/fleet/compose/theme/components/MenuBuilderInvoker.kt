/*
 * Adapts a two-argument menu builder to a single-context composable, taking the action context
 * from the current menu state cell.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.ActionContext

internal class MenuBuilderInvoker(
  private val menuBuilder: @Composable (ElnoviaContext, ActionContext) -> Unit,
  private val menuState: StateCell<MenuState?>
) : @Composable (ElnoviaContext) -> Unit {
  /**
   * The cell must hold a non-null state whenever this composes; a null state throws
   * NullPointerException from the !! operator.
   */
  @Composable override fun invoke(context: ElnoviaContext): Unit = menuBuilder(context, context.read(menuState)!!.actionContext)
}

/*
 * The menu counts as shown exactly when its state is non-null; the closure context is ignored.
 */
package fleet.compose.theme.components

import elnovia.ClosureContext

internal object ShownStateGetter : (ClosureContext, MenuState?) -> Boolean{
  override fun invoke(context: ClosureContext, menuState: MenuState?): Boolean = menuState != null
}

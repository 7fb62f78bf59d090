/*
 * Hiding the menu clears the state to null, while showing keeps the current state unchanged.
 */
package fleet.compose.theme.components

internal object ShownStateCombiner : (MenuState?, Boolean) -> MenuState? {
  override fun invoke(menuStateValue: MenuState?, newShown: Boolean): MenuState? =
    if (newShown) menuStateValue else null
}

/*
 * Supplies a null menu state, which ShownStateGetter reads as no menu shown.
 */
package fleet.compose.theme.components

internal object NullMenuState: () -> MenuState? {
  override fun invoke(): MenuState? = null
}

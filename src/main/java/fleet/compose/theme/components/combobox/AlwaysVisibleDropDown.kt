/*
 * A shared no-argument predicate that returns true on every call.
 */
package fleet.compose.theme.components.combobox

internal object AlwaysVisibleDropDown : () -> Boolean {
  override fun invoke(): Boolean = true
}

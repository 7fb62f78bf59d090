/*
 * Focus getter that always reports no focus, kept as a single shared object.
 */
package fleet.compose.theme.components

internal object SplitButtonNoFocus : () -> Boolean {
  override operator fun invoke(): Boolean = false
}

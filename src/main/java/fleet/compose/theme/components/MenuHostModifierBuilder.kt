/*
 * Wraps a menu host composable and forwards the context to it unchanged, adding no behavior of its
 * own.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext

internal class MenuHostModifierBuilder(private val menuHostBuilder: @Composable (ElnoviaContext) -> Unit) : @Composable (ElnoviaContext) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext) {
    menuHostBuilder(context)
  }
}

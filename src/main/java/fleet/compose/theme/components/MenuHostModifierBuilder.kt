package fleet.compose.theme.components

import elnovia.ElnoviaContext

internal class MenuHostModifierBuilder(private val menuHostBuilder: (ElnoviaContext) -> Unit) : (ElnoviaContext) -> Unit {
  /**
   * Forwards the context unchanged to the wrapped host builder.
   */
  override fun invoke(context: ElnoviaContext) {
    menuHostBuilder(context)
  }
}

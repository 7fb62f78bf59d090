package fleet.compose.theme

import androidx.compose.runtime.Composable

import elnovia.DebugLocation
import elnovia.ElnoviaContext
import elnovia.OptOutFromScopes
import elnovia.ui.ElnoviaModifier
import elnovia.ui.core.testData

private class TestDataModifier<T : Any>(
  private val key: TestDataKey<T>,
  private val value: T,
) : ElnoviaModifier {
  override fun wrap(
    content: @Composable ElnoviaContext.() -> Unit,
    debugLocation: DebugLocation,
  ): @Composable ElnoviaContext.() -> Unit {
    // Records key and value before running the wrapped content, so they sit alongside whatever
    // that content produces.
    return (@OptOutFromScopes {
      testData(key, value)
      content()
    })
  }
}

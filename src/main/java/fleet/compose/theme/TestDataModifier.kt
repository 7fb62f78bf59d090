package fleet.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import elnovia.ui.core.DebugLocation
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

/** Names a value that tests look up by key in the tree. */
data class TestDataKey<T : Any>(val name: String)

/** Records [value] under [key] for tests at the content this modifier wraps. */
fun <T : Any> Modifier.testData(key: TestDataKey<T>, value: T): Modifier = then(TestDataModifier(key, value))

// Stand-in for the framework runtime's compiler-plugin entry points (elnovia.impl): positional
// groups and memoised closures, on the Compose composer.
package elnovia.impl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ExplicitGroupsComposable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import elnovia.ElnoviaContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The coroutine context that effects launched by the UI run in. */
val effectCoroutineContextCompositionLocal: ProvidableCompositionLocal<() -> CoroutineContext> =
  staticCompositionLocalOf { { EmptyCoroutineContext } }

/** The composition at a point of UI code, see [enterScope]. */
class ElnoviaState(internal val composer: Composer)

/** Opens a group identified by [key]; every [enterScope] needs its [exitScope]. */
fun ElnoviaState.enterScope(key: Any?) = composer.startMovableGroup(key.hashCode(), key)

fun ElnoviaState.exitScope() = composer.endMovableGroup()

object Runtime {
  /** Opens a group keyed by [key] in the caller's composition. */
  @Composable
  @ExplicitGroupsComposable
  fun enterScope(context: ElnoviaContext, key: Int) = currentComposer.startReplaceGroup(key)

  /** Closes the group of the matching [enterScope]. */
  @Composable
  @ExplicitGroupsComposable
  fun exitScope(context: ElnoviaContext) = currentComposer.endReplaceGroup()

  /** [fn], kept while [captures] stay equal, so it keeps its identity across recompositions. */
  @Composable
  fun <F> closure(captures: Array<Any?>, fn: F): F = remember(*captures) { fn }
}

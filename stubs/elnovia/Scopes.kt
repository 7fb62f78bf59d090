// Stand-in for the framework's composition scopes (package elnovia), mapped onto Compose groups,
// remember and effects.
package elnovia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import elnovia.ui.core.RenderId

/** An identity; equal only to itself. It also names nodes and layouts. */
class ID : RenderId()

/** A state cell kept at this composition position; [init] gives its first value. */
@Composable
fun <T> ElnoviaContext.state(init: @Composable () -> T): StateCell<T> {
  val holder = remember { Storage<StateCell<T>>() }
  return holder.value ?: MutableStateCell(mutableStateOf(init())).also { holder.value = it }
}

/** A cell holding the latest result of [body], recomputed on each recomposition. */
@Composable
fun <T> ElnoviaContext.cell(body: @Composable ElnoviaContext.() -> T): Cell<T> {
  val state = rememberUpdatedState(body(this))
  return remember(state) {
    object : Cell<T> {
      override fun ReadScope.read(): T = state.value
    }
  }
}

@Composable
fun <T> ElnoviaContext.storage(): Storage<T> = remember { Storage() }

/** Runs [body] in a composition group of its own. */
@Composable
fun <T> ElnoviaContext.memo(body: @Composable ElnoviaContext.() -> T): T = body(this)

@Composable
fun <T> memo(context: ElnoviaContext = ElnoviaContext.Default, body: (ElnoviaContext) -> T): T =
  body(context)

/** Runs [body] in a group identified by [key], so its state moves with the key. */
@Composable
fun <T> ElnoviaContext.scope(key: Any?, body: @Composable ElnoviaContext.() -> T): T = key(key) { body(this) }

@Composable
fun <T> scope(key: Any?, body: @Composable ElnoviaContext.() -> T): T = key(key) { body(ElnoviaContext.Default) }

/**
 * A reactive effect: runs [body] once this call has entered the composition, then again whenever
 * a state it read changes; stops when the call leaves the composition.
 */
@Composable
fun ElnoviaContext._lambda(body: ElnoviaContext.() -> Unit) {
  val current = rememberUpdatedState(body)
  DisposableEffect(Unit) {
    var reads: Set<Any> = emptySet()
    fun run() {
      val seen = HashSet<Any>()
      val effect = current.value
      Snapshot.observe(readObserver = { seen += it }) { effect(this@_lambda) }
      reads = seen
    }
    run()
    val observer = Snapshot.registerApplyObserver { changed, _ -> if (changed.any { it in reads }) run() }
    onDispose { observer.dispose() }
  }
}

/** Runs [body] now; with [untracked] its reads do not subscribe the caller. */
fun ElnoviaContext.lambda(untracked: Boolean, body: ElnoviaContext.() -> Unit) {
  if (untracked) Snapshot.withoutReadObservation { body() } else body()
}

/** Runs [effect] after the composition applies, again whenever one of [keys] changes. */
@Composable
fun ElnoviaContext.sideEffect(vararg keys: Any?, effect: () -> Unit) {
  DisposableEffect(*keys) {
    effect()
    onDispose { }
  }
}

/** A number that identifies this composition position. */
@Composable
fun ElnoviaContext.positionalId(): Int = currentCompositeKeyHashCode.hashCode()

/** Composition locals captured by [ElnoviaContext.capturedBindings]. */
class Bindings(val locals: CompositionLocalContext?) {
  companion object {
    val empty = Bindings(null)
  }
}

/** Runs [body] under the composition locals of [bindings]. */
@Composable
fun <T> withoutElnovia(bindings: Bindings, body: @Composable ElnoviaContext.() -> T): T {
  val locals = bindings.locals ?: return body(ElnoviaContext.Default)
  var result: T? = null
  CompositionLocalProvider(locals) { result = body(ElnoviaContext.Default) }
  @Suppress("UNCHECKED_CAST")
  return result as T
}

/** Whether failures in the UI code throw (tests) rather than being logged. */
val localElnoviaThrowExceptions: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Marks an expression that the framework's scope instrumentation leaves alone. */
@Target(AnnotationTarget.EXPRESSION)
@Retention(AnnotationRetention.SOURCE)
annotation class OptOutFromScopes

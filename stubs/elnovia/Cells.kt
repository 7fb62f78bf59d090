// Stand-in for the framework's reactive cells (package elnovia), on Compose snapshot state:
// a read of a cell inside composition, layout or drawing is tracked by Compose.
package elnovia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import elnovia.impl.ElnoviaState
import elnovia.ui.core.Field

/** Reads cells. */
interface ReadScope {
  fun <T> read(cell: Cell<T>): T = with(cell) { read() }
}

/** The context of a callback: it may read cells. */
interface ClosureContext : ReadScope

/**
 * The context of UI code. Stateless: its members work on the current Compose composition, so one
 * shared [Default] serves everywhere; scopes of their own (e.g. a focus target's) implement it too.
 */
interface ElnoviaContext : ClosureContext {
  @Composable
  fun <T> getCurrent(local: CompositionLocal<T>): T = local.current

  /** An identity that stays the same for this composition position. */
  @Composable
  fun ID(): ID = remember { elnovia.ID() }

  /** The composition locals at this position, to run code under them elsewhere. */
  @Composable
  fun capturedBindings(): Bindings = Bindings(androidx.compose.runtime.currentCompositionLocalContext)

  /** Positional scopes of the composition at this point. */
  val elnoviaState: ElnoviaState?
    @Composable get() = ElnoviaState(currentComposer)

  /** Writes [value] into [cell]. */
  fun <T> put(cell: StateCell<T>, value: T) = cell.update { value }

  /** Sets the metadata [field] of [cell]. */
  fun put(cell: StateCell<*>, field: Field, value: Any?) {
    cell.fields[field] = value
  }

  companion object Default : ElnoviaContext
}

/** A value that can be read reactively. */
interface Cell<T> {
  fun ReadScope.read(): T
}

/** A writable cell. [value] is a tracked read, like [ReadScope.read]. */
interface StateCell<T> : Cell<T> {
  val value: T

  /** Replaces the value by `f(value)`. */
  fun update(f: (T) -> T)

  /** Metadata attached to the cell, see [ElnoviaContext.put]. */
  val fields: MutableMap<Field, Any?>

  fun containsKey(field: Field): Boolean = field in fields

  override fun ReadScope.read(): T = value
}

/** A [StateCell] over a Compose [MutableState]. */
internal class MutableStateCell<T>(private val state: MutableState<T>) : StateCell<T> {
  override val value: T get() = state.value
  override val fields: MutableMap<Field, Any?> = mutableStateMapOf()

  override fun update(f: (T) -> T) {
    state.value = f(Snapshot.withoutReadObservation { state.value })
  }
}

fun <T> StateCell<T>.set(value: T) = update { value }

/** Reads [cell] without subscribing to it. */
fun <T> readNonReactive(cell: Cell<T>): T = Snapshot.withoutReadObservation { ElnoviaContext.read(cell) }

@JvmName("readNonReactiveExt")
fun <T> Cell<T>.readNonReactive(): T = readNonReactive(this)

/** A cell that shows the part [get] of [cell]; writing it writes `set(whole, part)` into [cell]. */
fun <A, B> ElnoviaContext.lens(cell: StateCell<A>, get: (A) -> B, set: (A, B) -> A): StateCell<B> =
  object : StateCell<B> {
    override val value: B get() = get(cell.value)
    override val fields: MutableMap<Field, Any?> get() = cell.fields
    override fun update(f: (B) -> B) = cell.update { a -> set(a, f(get(a))) }
  }

/** A holder kept for this composition position (see [storage]); not reactive. */
class Storage<T> {
  var value: T? = null
}

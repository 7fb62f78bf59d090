// Stand-in for fleet.util.AtomicRef: an atomic reference (java.util.concurrent.atomic.AtomicReference).
package fleet.util

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds a value in a Java AtomicReference, and every member delegates straight to it.
 */
class AtomicRef<T>(initial: T) {
  private val ref = AtomicReference(initial)

  var value: T
    get() = ref.get()
    set(v) = ref.set(v)

  fun set(v: T) = ref.set(v)

  fun getAndSet(v: T): T = ref.getAndSet(v)

  fun updateAndGet(f: (T) -> T): T = ref.updateAndGet(f)
}

// Stand-in for fleet.util.openmap: a persistent map of typed keys, bounded to a domain D (the keys' owner type).
package fleet.util.openmap

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf

/** A key of a [BoundedOpenMap] over domain D whose value has type T. */
interface Key<out D, T>

class BoundedOpenMap<in D, out V> private constructor(private val map: PersistentMap<Key<*, *>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: Key<D, T>): T? = map[key] as T?

  fun contains(key: Key<D, *>): Boolean = map.containsKey(key)

  fun <T> assoc(key: Key<D, T>, value: T): BoundedOpenMap<@UnsafeVariance D, V> = BoundedOpenMap(map.put(key, value))

  fun mutable(): Mutable<@UnsafeVariance D, @UnsafeVariance V> = Mutable(map.builder())

  /** A map being edited; [persistent] freezes it again. */
  class Mutable<D, V> internal constructor(private val builder: PersistentMap.Builder<Key<*, *>, Any?>) {
    fun <T> set(key: Key<D, T>, value: T) {
      builder[key] = value
    }

    fun persistent(): BoundedOpenMap<D, V> = BoundedOpenMap(builder.build())
  }

  companion object {
    private val empty = BoundedOpenMap<Any?, Nothing>(persistentHashMapOf())

    fun emptyBounded(): BoundedOpenMap<Any?, Nothing> = empty
  }
}

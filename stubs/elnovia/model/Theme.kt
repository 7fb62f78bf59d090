// Stand-in for the framework's theme model: an immutable typed map from theme keys to values.
package elnovia.model

import fleet.compose.theme.text.TextSpec
import kotlinx.collections.immutable.PersistentMap

/** Names one theme entry; the type parameter is the type of its value. */
data class ThemeKey<T>(val name: String) {
  override fun toString(): String = name
}

/** Immutable map from [ThemeKey] to value; [patch] derives a new theme. */
data class Theme(val values: PersistentMap<ThemeKey<*>, Any>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: ThemeKey<T>): T = (values[key] ?: error("Theme has no value for '${key.name}'")) as T

  @Suppress("UNCHECKED_CAST")
  fun <T> getOrNull(key: ThemeKey<T>): T? = values[key] as T?

  operator fun contains(key: ThemeKey<*>): Boolean = key in values

  fun textSpec(key: ThemeKey<TextSpec>): TextSpec = get(key)

  fun patch(vararg entries: Pair<ThemeKey<*>, Any>): Theme = Theme(values.putAll(entries.toMap()))
}

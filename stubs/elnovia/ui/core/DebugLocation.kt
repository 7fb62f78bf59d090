// Stand-in for the framework's DebugLocation: names the code that created a node, for debugging.
package elnovia.ui.core

/** Where a node was created: a class name, a function object or a plain string. */
class DebugLocation(val source: Any) {
  override fun toString(): String = source as? String ?: source::class.java.name
}

// Stand-in for the framework's window-management API (elnovia.windowManagement.api): a headless window
// manager, keyboard-modifier and mouse-button types, and application menu items.
package elnovia.windowManagement.api

import androidx.compose.ui.input.pointer.PointerButton

/** Creates windows; headless: its windows exist without a native peer. */
class WindowManager

/** A window; [pixelRatio] is device pixels per logical pixel (1.0 for a headless window). */
class Window internal constructor(internal val pixelRatio: Double, val properties: Map<String, Any?>)

/** A modifier key; the known keys are the extension values of the companion (`ModifierKey.SHIFT`, ...). */
class ModifierKey(val name: String) {
  companion object
}

/** The set of modifier keys held down. */
data class ModifiersState(val keys: Set<ModifierKey>) {
  fun has(key: ModifierKey): Boolean = key in keys

  companion object {
    val NONE = ModifiersState(emptySet())
  }
}

/** A mouse button, with the Compose button it stands for. */
enum class MouseButton(val pointerButton: PointerButton) {
  Left(PointerButton.Primary),
  Middle(PointerButton.Tertiary),
}

/** Whether a button or key went down or up. */
enum class ElementState { Pressed, Released }

/** One item of the application menu; [data] says what kind of item it is (e.g. a submenu). */
class ApplicationMenuItem<T>(val data: T)

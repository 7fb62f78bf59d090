// Stand-in for the framework's window-management extensions (elnovia.windowManagement.extensions):
// window creation, pixel ratio, the system selection (through the AWT toolkit) and submenu items.
package elnovia.windowManagement.extensions

import elnovia.windowManagement.api.ApplicationMenuItem
import elnovia.windowManagement.api.ModifierKey
import elnovia.windowManagement.api.Window
import elnovia.windowManagement.api.WindowManager
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection

private val shift = ModifierKey("Shift")
private val altOption = ModifierKey("Alt")

val ModifierKey.Companion.SHIFT: ModifierKey get() = shift
val ModifierKey.Companion.ALT_OPTION: ModifierKey get() = altOption

/** A new headless window manager. */
fun windowManager(): WindowManager = WindowManager()

/** Window properties; none are set by default. */
fun emptyOpenPropertyMap(): Map<String, Any?> = emptyMap()

/** Opens a headless window with the given properties. */
fun WindowManager.createWindow(properties: Map<String, Any?>): Window =
  Window(pixelRatio = 1.0, properties = properties)

val Window.devicePixelRatio: Double get() = pixelRatio

/** The platform's selection clipboard (X11 primary selection); null where there is none or no display. */
fun WindowManager.getSystemSelection(): Clipboard? =
  if (GraphicsEnvironment.isHeadless()) null else Toolkit.getDefaultToolkit().systemSelection

fun Clipboard.setSelection(text: String) {
  setContents(StringSelection(text), null)
}

/** A submenu of the application menu: its name and items. */
class SubmenuMenuItem(val name: String, val items: List<ApplicationMenuItem<*>>)

fun ApplicationMenuItem<SubmenuMenuItem>.getSubmenuMenuItemName(): String = data.name

fun ApplicationMenuItem<SubmenuMenuItem>.getSubmenuMenuItemItems(): List<ApplicationMenuItem<*>> = data.items

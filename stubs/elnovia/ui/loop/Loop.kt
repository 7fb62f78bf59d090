// Stand-in for the framework's UI loop (elnovia.ui.loop): the window manager and the callbacks
// that may ask for another reconciliation before a frame is drawn.
package elnovia.ui.loop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import elnovia.ElnoviaContext
import elnovia.windowManagement.api.WindowManager
import fleet.util.AtomicRef
import kotlinx.collections.immutable.PersistentList

/** The window manager the UI runs under; a headless one where the host provides none. */
val localWindowManager: ProvidableCompositionLocal<WindowManager> = staticCompositionLocalOf { WindowManager() }

val ElnoviaContext.windowManager: WindowManager
  @Composable get() = localWindowManager.current

/**
 * Where UI code registers callbacks that run after a reconciliation; one returning true asks the
 * host for another reconciliation before the frame is drawn.
 */
val frameInvalidationCallbacksCompositionLocal: ProvidableCompositionLocal<AtomicRef<PersistentList<() -> Boolean>?>> =
  staticCompositionLocalOf { AtomicRef(null) }

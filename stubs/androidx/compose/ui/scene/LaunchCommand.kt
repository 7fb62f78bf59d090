// Stand-in for the forked Compose composition local LocalLaunchCommandSendChannel.
package androidx.compose.ui.scene

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.channels.SendChannel

/** Where UI code sends commands for the host to launch; null when the host takes none. */
val LocalLaunchCommandSendChannel: ProvidableCompositionLocal<SendChannel<Any>?> = staticCompositionLocalOf { null }

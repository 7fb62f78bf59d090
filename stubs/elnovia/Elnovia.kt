// Stand-in for the framework's host (elnovia.elnovia): runs UI content in a Compose scene driven
// frame by frame, as tests and offscreen windows need.
package elnovia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import elnovia.ui.core.animation.FrameTime
import kotlinx.coroutines.Dispatchers

/** Receives updates to run later, between frames. */
fun interface UpdateQueue {
  fun schedule(update: () -> Unit)
}

/** A running UI under test. */
interface TestElnovia {
  fun update()
  fun close()
}

/**
 * A running UI: a Compose [scene] whose recompositions [frameRecomposer] performs when [update]
 * is called. The UI root draws the scene (see `renderWithLayerScope`).
 */
class Elnovia internal constructor(val scene: ComposeScene, val frameRecomposer: FrameRecomposer, private val host: Host) {
  /** The pointer icon the content last asked the host to show (the hover cursor), null before any. */
  val pointerIcon: PointerIcon? get() = host.icon

  /** Applies pending state changes and performs a frame: recomposition and effects. */
  fun update() {
    Snapshot.sendApplyNotifications()
    frameRecomposer.performFrame(FrameTime.nanos())
  }

  /** Sizes the scene and the host's window, which popups are placed within, to [size] pixels. */
  fun resize(size: IntSize) {
    scene.size = size
    host.windowInfo.containerSize = size
  }

  fun destroy() {
    scene.close()
    frameRecomposer.close()
  }
}

/** The host side of a scene: it keeps the pointer icon the content asks for and the window's size. */
internal class Host : PlatformContext.Empty() {
  var icon: PointerIcon? = null
  override val windowInfo = HostWindowInfo()

  override fun setPointerIcon(pointerIcon: PointerIcon) {
    icon = pointerIcon
  }
}

/** The window of a [Host]: focused, and as large as the scene (popups are placed within it). */
internal class HostWindowInfo : WindowInfo {
  override val isWindowFocused: Boolean get() = true
  override var containerSize: IntSize by mutableStateOf(IntSize.Zero)
}

/** The running [Elnovia] the content belongs to, null under a plain Compose window. */
val LocalElnovia: ProvidableCompositionLocal<Elnovia?> = staticCompositionLocalOf { null }

/**
 * Composes [content] in a new scene under [bindings]; the first composition happens before this
 * returns. A recomposition the scene needs is announced to [updateQueue].
 */
fun elnovia(bindings: Bindings, updateQueue: UpdateQueue, content: @Composable ElnoviaContext.() -> Unit): Elnovia {
  val frameRecomposer = FrameRecomposer(Dispatchers.Unconfined) { updateQueue.schedule { } }
  val host = Host()
  val scene = CanvasLayersComposeScene(frameRecomposer, Density(1f), LayoutDirection.Ltr, null, host)
  val elnovia = Elnovia(scene, frameRecomposer, host)
  bindings.locals?.let { scene.compositionLocalContext = it }
  scene.setContent(frameRecomposer.compositionContext) {
    CompositionLocalProvider(LocalElnovia provides elnovia) { content(ElnoviaContext.Default) }
  }
  return elnovia
}

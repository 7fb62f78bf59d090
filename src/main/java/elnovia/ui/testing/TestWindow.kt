/*
 * Builds an offscreen test window: testWindow creates a platform window, composes the given
 * content under a fixed set of composition locals, and renders the resulting layout tree into a
 * Skia bitmap. Composition is driven by a TestElnovia from
 * testElnoviaWithInvalidateCurrentFrameCallbacks, which keeps scheduled updates in one atomic list
 * and frame invalidation callbacks in another, and drains both synchronously. The first
 * composition runs while that TestElnovia is built and assigns the layout and focus roots, so the
 * first draw must follow it. Each update on the returned window reconciles, then redraws and
 * advances a simulated frame clock.
 */
package elnovia.ui.testing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.renderWithLayerScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.scene.LocalLaunchCommandSendChannel
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

import fleet.compose.theme.Analytics
import fleet.compose.theme.LocalAnalytics
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.LocalScale
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.compose.theme.text.FontRasterSettingsFleetDefaults
import fleet.compose.theme.text.FontResources
import fleet.compose.theme.text.withTypography
import fleet.util.AtomicRef

import java.nio.file.Path

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.channels.Channel

import elnovia.Bindings
import elnovia.ElnoviaContext
import elnovia.TestElnovia
import elnovia.UpdateQueue
import elnovia.impl.effectCoroutineContextCompositionLocal
import elnovia.localElnoviaThrowExceptions
import elnovia.model.Theme
import elnovia.elnovia
import elnovia.ui.core.DebugLocation
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LayoutBuilderStack
import elnovia.ui.core.LayoutNode
import elnovia.ui.core.LocalWindow
import elnovia.ui.core.RenderContext
import elnovia.ui.core.layoutBuilderStackCompositionLocal
import elnovia.ui.core.rememberFocusRoot
import elnovia.ui.core.uiRoot
import elnovia.ui.core.animation.FrameTime
import elnovia.ui.loop.frameInvalidationCallbacksCompositionLocal
import elnovia.ui.loop.localWindowManager
import elnovia.windowManagement.extensions.createWindow
import elnovia.windowManagement.extensions.devicePixelRatio
import elnovia.windowManagement.extensions.emptyOpenPropertyMap
import elnovia.windowManagement.extensions.windowManager

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorInfo
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.PictureRecorder
import org.jetbrains.skia.Rect

fun testWindow(
    scale: Float,
    size: IntSize,
    theme: Theme?,
    fontPaths: List<Path>,
    fontRasterSettings: FontRasterizationSettings = FontRasterSettingsFleetDefaults.defaultForCurrentPlatform(),
    content: @Composable ElnoviaContext.() -> Unit,
): TestWindow {
    val windowManager = windowManager()
    val window = windowManager.createWindow(emptyOpenPropertyMap())
    // Density is the caller's scale times the window's device pixel ratio; for example, scale 1.5
    // on a ratio of 2.0 gives a density of 3.0.
    val density = Density((scale * window.devicePixelRatio).toFloat())
    val layoutBuilderStack = LayoutBuilderStack()
    // The frame clock starts at zero and only moves forward in draw, so animations see a
    // deterministic time.
    val frameTime = FrameTime(Duration.ZERO, null)

    // Without a theme, every theme key maps to black. Because the later pair in
    // persistentHashMapOf wins, themeKind ends up Dark even if allKeys contains it.
    val testTheme = withTypography(
        theme = theme ?: Theme(
            persistentHashMapOf(
                *ThemeKeys.allKeys.map { it to Color.Black }.toTypedArray(),
                ThemeKeys.themeKind to ThemeKind.Dark
            )
        ),
        density = density
    )

    // Stays null until the first composition sets it, and is reassigned on every recomposition of
    // the root block.
    var layoutNode: LayoutNode? = null

    // The pixel buffer matches the requested size in device pixels; draw and every redraw paint
    // into this single bitmap.
    val bitmap = Bitmap().apply {
        val ci = ColorInfo(ColorType.BGRA_8888, ColorAlphaType.OPAQUE, ColorSpace.sRGB)
        setImageInfo(ImageInfo(ci, size.width, size.height))
        allocN32Pixels(size.width, size.height)
    }

    // Assigned during composition, so reading it before testElnovia is created throws.
    lateinit var focusNode: FocusNode

    // Renders the current layout tree into the bitmap and advances the frame clock by one frame.
    fun draw() {
        val pictureRecorder = PictureRecorder()
        // Recording is bounded to the full bitmap size, and the render call below uses the same
        // rectangle as its area.
        val skiaCanvas = pictureRecorder.beginRecording(Rect.makeWH(size.width.toFloat(), size.height.toFloat()))

        with(RenderContext(skiaCanvas, density)) {
            with(layoutNode!!) {
                renderWithLayerScope(IntRect(IntOffset.Zero, IntSize(size.width, size.height)))
            }
        }

        val picture = pictureRecorder.finishRecordingAsPicture()

        // Each frame starts from a cleared bitmap, so content from the previous frame does not show through.
        bitmap.erase(0)
        Canvas(bitmap).drawPicture(picture)

        // Integer division makes each frame exactly 16 ms, not 16.67, so after three draws the
        // clock reads 48 ms.
        frameTime.frameStartedAt += (1000 / 60).milliseconds
    }

    val testElnovia = testElnoviaWithInvalidateCurrentFrameCallbacks(Bindings.empty) {
        // Channel.UNLIMITED means sends on the launch command channel never suspend, even though
        // nothing here reads from it.
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalTheme provides testTheme,
            LocalFontResources provides FontResources(fontPaths),
            LocalScale provides scale,
            LocalFontRasterizationSettings provides fontRasterSettings,
            LocalAnalytics provides Analytics.NoopAnalytics,
            LocalWindow provides window,
            localWindowManager provides windowManager,
            LocalLaunchCommandSendChannel provides Channel(capacity = Channel.UNLIMITED),
            layoutBuilderStackCompositionLocal provides layoutBuilderStack,
            effectCoroutineContextCompositionLocal provides { EmptyCoroutineContext }
        ) {
            val uiRoot = run {
                // The focus root is remembered, so it survives recomposition, while uiRoot builds
                // the layout tree for content under it.
                val root = rememberFocusRoot("testWindow", DebugLocation(content))
                uiRoot(root, "testWindow", content)
            }
            // Both captures run on each recomposition, so the window's getters always expose the
            // current roots.
            focusNode = uiRoot.focusRoot
            layoutNode = uiRoot.layoutNode
        }
    }

    // Must come after testElnovia is built, because layoutNode is assigned during that first
    // composition and draw dereferences it with !!.
    draw()

    // The getters read the captured locals on each access, not copies taken at creation.
    return object : TestWindow {
        override val layoutNode: LayoutNode?
            get() = layoutNode

        override val bitmap: Bitmap
            get() = bitmap

        override val density: Density
            get() = density

        override val focusNode: FocusNode
            get() = focusNode

        // Reconciliation runs before drawing, so the bitmap shows the state after all pending
        // updates.
        override fun update() {
            testElnovia.update()
            draw()
        }

        // Elnovia is destroyed before the native bitmap is released.
        override fun close() {
            testElnovia.close()
            bitmap.close()
        }
    }
}

private fun testElnoviaWithInvalidateCurrentFrameCallbacks(
    bindings: Bindings = Bindings.empty,
    content: @Composable ElnoviaContext.() -> Unit,
): TestElnovia {
    // Holds closures queued through the UpdateQueue. Appending with updateAndGet keeps an enqueue
    // from being lost if it races a drain.
    val scheduledUpdates = AtomicRef(persistentListOf<() -> Unit>())
    // Null means no callbacks are registered. The list is shared with the composition through
    // frameInvalidationCallbacksCompositionLocal and taken out with getAndSet(null).
    val invalidateCurrentFrameCallbacks = AtomicRef<PersistentList<() -> Boolean>?>(null)
    val updateQueue = UpdateQueue { update ->
        scheduledUpdates.updateAndGet { it.add(update) }
    }

    val elnovia = elnovia(bindings, updateQueue) {
        CompositionLocalProvider(
            frameInvalidationCallbacksCompositionLocal provides invalidateCurrentFrameCallbacks,
            localElnoviaThrowExceptions provides true
        ) {
            content()
        }
    }

    // Runs queued updates until the queue stays empty, then reconciles.
    fun reconcile() {
        while (true) {
            // Swapping in an empty list means updates queued while this batch runs land in the
            // next pass. For example, if A enqueues B, the first pass runs A, the second runs B,
            // and the third finds the list empty and calls elnovia.update.
            val updatesToRun = scheduledUpdates.getAndSet(persistentListOf())
            if (updatesToRun.isEmpty()) {
                elnovia.update()
                return
            }
            for (update in updatesToRun) {
                update()
            }
        }
    }

    // Runs every frame invalidation callback; returns true if any asks for an immediate reconciliation.
    fun runInvalidateCurrentFrameCallbacks(): Boolean =
        invalidateCurrentFrameCallbacks.getAndSet(null)?.map { it() }?.any { it } ?: false

    // Callbacks registered during the initial composition inside elnovia(...) run once here.
    // Because map runs eagerly before any, all of them run even after one returns true.
    val immediateReconciliationRequested = runInvalidateCurrentFrameCallbacks()
    if (immediateReconciliationRequested) {
        reconcile()
    }

    return object : TestElnovia {
        override fun update() {
            reconcile()
            // A second reconcile runs only on request. Callbacks registered during it wait for the
            // next update call.
            val immediateReconciliationRequested = runInvalidateCurrentFrameCallbacks()
            if (immediateReconciliationRequested) {
                reconcile()
            }
        }

        /**
         * Only the composition is destroyed here; the bitmap is released by TestWindow.close.
         */
        override fun close() {
            elnovia.destroy()
        }
    }
}

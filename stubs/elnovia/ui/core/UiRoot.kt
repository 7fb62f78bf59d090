// Stand-in for the framework's UI root and rendering entry points (elnovia.ui.core): uiRoot, boundary,
// layoutRef, testData and RenderContext, on Compose (the root draws the running elnovia scene).
package elnovia.ui.core

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.toOffset
import elnovia.Elnovia
import elnovia.ElnoviaContext
import elnovia.LocalElnovia
import elnovia.windowManagement.api.Window
import fleet.compose.theme.TestDataKey

/** The window the UI runs in. */
val LocalWindow = staticCompositionLocalOf<Window?> { null }

/** A UI root: its focus root and its root layout node. */
class UiRoot(val focusRoot: FocusNode, val layoutNode: LayoutNode)

/** Root node of a UI; under a running `elnovia(...)` it renders that scene (see `renderWithLayerScope`). */
internal class RootLayoutNode(private val elnovia: Elnovia?) : LayoutNode(IntSize.Zero, RenderId()) {
  override fun RenderContext.render(viewport: IntRect) {
    val scene = (elnovia ?: error("this UI root does not run under elnovia(...)")).scene
    scene.density = density
    elnovia.resize(IntSize(viewport.width, viewport.height))
    scene.measureAndLayout()
    skia.save()
    skia.translate(_canvas.origin.x - viewport.left, _canvas.origin.y - viewport.top)
    try {
      scene.draw(skia.asComposeCanvas())
    }
    finally {
      skia.restore()
    }
  }
}

/**
 * The root of a UI: runs [content] under the focus [root] and over an overlay host that shows the
 * overlays (popups) its layouts hand out.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun ElnoviaContext.uiRoot(root: FocusNode, name: String, content: @Composable ElnoviaContext.() -> Unit): UiRoot {
  val elnovia = LocalElnovia.current
  val node = remember(elnovia) { RootLayoutNode(elnovia) }
  val registry = remember { OverlayRegistry() }
  CompositionLocalProvider(LocalLayoutNode provides node, LocalOverlayRegistry provides registry) {
    Box(Modifier.onGloballyPositioned { node.coordinates = it; node.size = it.size }.onFocusChanged { rootHasFocus = it.hasFocus }) {
      withFocusNode(root) { content() }
      OverlayHostLayer(registry, node, Modifier.matchParentSize())
    }
  }
  return remember(root, node) { UiRoot(root, node) }
}

/** Runs [body] as an invalidation boundary of its own (a composition group). */
@Composable
fun <T> ElnoviaContext.boundary(body: @Composable ElnoviaContext.() -> T): T = body(this)

/** [boundary] where no context is at hand. */
@Composable
fun <T> boundary(body: @Composable ElnoviaContext.() -> T): T = body(ElnoviaContext.Default)

/** Gives access to the layout node of the content of a [layoutRef]. */
class LayoutRef internal constructor(val node: LayoutNode?)

/** Runs [content] in a layout node of its own, handed to it as a [LayoutRef]. */
@Composable
fun ElnoviaContext.layoutRef(content: @Composable ElnoviaContext.(LayoutRef) -> Unit) {
  val parent = LocalLayoutNode.current
  val node = remember { LayoutNode(IntSize.Zero, RenderId()) }
  val ref = remember(node) { LayoutRef(node) }
  node.parent = parent
  DisposableEffect(node) { onDispose { node.parent = null } }
  Box(Modifier.onGloballyPositioned {
    node.coordinates = it
    node.size = it.size
    node.position = it.positionInParent().round()
  }, propagateMinConstraints = true) {
    CompositionLocalProvider(LocalLayoutNode provides node) { content(ref) }
  }
}

/** Records [value] under [key] on the enclosing layout node while this call is in the composition. */
@Composable
fun <T : Any> ElnoviaContext.testData(key: TestDataKey<T>, value: T) {
  val node = LocalLayoutNode.current ?: return
  DisposableEffect(node, key, value) {
    val entry: Pair<TestDataKey<*>, Any> = key to value
    node.testData.add(entry)
    onDispose { node.testData.remove(entry) }
  }
}

/** A Skia canvas with the origin of the node being rendered, as [RenderContext.renderChild] moves it. */
class RenderCanvas internal constructor(private val skia: org.jetbrains.skia.Canvas) {
  private val saved = ArrayList<Offset>()

  var origin: Offset = Offset.Zero
    internal set

  fun save() {
    skia.save()
    saved.add(origin)
  }

  fun restore() {
    skia.restore()
    origin = saved.removeAt(saved.lastIndex)
  }

  /** Clips to [rect], in canvas coordinates (add [origin] for a node's own). */
  fun clipRect(rect: Rect) {
    skia.clipRect(org.jetbrains.skia.Rect.makeLTRB(rect.left, rect.top, rect.right, rect.bottom))
  }
}

/** Renders layout nodes into a Skia canvas at the given density. */
class RenderContext(val skia: org.jetbrains.skia.Canvas, val density: Density) {
  val _canvas = RenderCanvas(skia)

  /** Renders [node] at its position, with [viewport] (in this node's coordinates) moved into the child's. */
  fun renderChild(node: LayoutNode, viewport: IntRect) {
    _canvas.save()
    try {
      _canvas.origin += node.position.toOffset()
      with(node) { render(viewport.translate(-node.position.x, -node.position.y)) }
    }
    finally {
      _canvas.restore()
    }
  }
}

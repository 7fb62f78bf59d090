// Stand-in for the framework's layout engine (elnovia.ui.core): layout nodes, layout builders and thunks,
// `layout { }` and its layout/placement contexts, on Compose's SubcomposeLayout.
package elnovia.ui.core

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.input.pointer.PointerInputFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import elnovia.ElnoviaContext
import fleet.compose.theme.TestDataKey
import java.util.logging.Level
import java.util.logging.Logger

/** Identity of a node or a layout (`elnovia.ID` is one). */
open class RenderId

/**
 * A realized piece of the UI: its size, its position in its parent, the Compose coordinates of what it
 * stands for once placed, and its place in the node tree (used for ancestor walks such as the nearest
 * scroll node). Compose draws the UI; [render] only walks the tree, except at the root (see [uiRoot]).
 *
 * Placing a node (through a [LayoutThunk]) places its own Compose content: the content a
 * [performLayout] composed, or for any other node an empty box of its size carrying the modifier of its
 * [pointerInputFilter] (see `androidx.compose.ui.materialize`). A placed node without a parent becomes
 * a child of the placing layout's node; a node given a parent beforehand (`node.parent = scrollNode`)
 * keeps it.
 */
open class LayoutNode(size: IntSize, val id: RenderId) {
  private val childList = ArrayList<LayoutNode>()

  var size: IntSize = size
  var position: IntOffset = IntOffset.Zero
  var coordinates: LayoutCoordinates? = null
  var pointerInputFilter: PointerInputFilter? = null

  var parent: LayoutNode? = null
    set(value) {
      if (field === value) return
      field?.childList?.remove(this)
      field = value
      value?.childList?.add(this)
    }

  val children: List<LayoutNode> get() = childList

  /** Where the layout of this node placed its thunks in its last pass, in placing order. */
  internal var placedOffsets: List<DpOffset> = emptyList()

  /** Test data recorded on this node by [testData]. */
  val testData: MutableList<Pair<TestDataKey<*>, Any>> = ArrayList()

  open fun RenderContext.render(viewport: IntRect) {
    for (child in children) renderChild(child, viewport)
  }
}

/** Values recorded under [key] by [testData] in this node and its descendants. */
fun <T : Any> LayoutNode.findTestData(key: TestDataKey<T>): List<T> =
  @Suppress("UNCHECKED_CAST")
  (testData.filter { it.first == key }.map { it.second as T } + children.flatMap { it.findTestData(key) })

/** A node without content of its own: a hit area for its [pointerInputFilter] (an event stopper). */
class EmptyLayoutNode(size: IntSize, id: RenderId) : LayoutNode(size, id)

/** A node whose Compose content was composed and measured by [performLayout]. */
internal class ContentNode : LayoutNode(IntSize.Zero, RenderId()) {
  var placeables: List<Placeable> = emptyList()
  var placed = false

  /** Whether the content is drawn through [LayoutThunk.draw] in this pass. */
  var drawn = false

  /** Layers the content is recorded into when it is drawn but not placed, one per placeable. */
  var layers: List<GraphicsLayer> = emptyList()
  var graphics: GraphicsContext? = null

  fun releaseLayers() {
    layers.forEach { graphics?.releaseGraphicsLayer(it) }
    layers = emptyList()
  }
}

/** A node with the overlays it asks hosts to show while it is placed. */
class NodeWithOverlays(val node: LayoutNode, val overlays: elnovia.Cell<List<Overlay>>? = null) {
  /**
   * Where the node's layout placed its items, by `placeIdx(index)`: the node's own placements, or for
   * laid-out content those of the single layout at its root.
   */
  val alignmentLines: Map<Any, DpOffset> by lazy {
    node.placedOffsets.ifEmpty { node.children.singleOrNull()?.placedOffsets.orEmpty() }
      .withIndex().associate { (index, offset) -> placeIdx(index) to offset }
  }
}

/** The result of laying something out: a size, and a node realized when it is placed. */
abstract class LayoutThunk internal constructor() {
  abstract val width: Int
  abstract val height: Int
  val size: IntSize get() = IntSize(width, height)

  /** Draws the laid-out content at the origin of the given scope (content of [performLayout] only). */
  abstract val draw: (DrawScope, Canvas) -> Unit

  internal abstract fun realize(context: ElnoviaContext, viewport: IntRect): NodeWithOverlays
}

private class ContentThunk(private val node: ContentNode) : LayoutThunk() {
  override val width = node.size.width
  override val height = node.size.height

  // Content that is drawn but not placed is placed out of sight, recorded into layers, and drawn here.
  override val draw: (DrawScope, Canvas) -> Unit
    get() {
      node.drawn = true
      return { drawScope, _ ->
        for (layer in node.layers) {
          drawScope.translate(-layer.topLeft.x.toFloat(), -layer.topLeft.y.toFloat()) { drawLayer(layer) }
        }
      }
    }
  override fun realize(context: ElnoviaContext, viewport: IntRect) = NodeWithOverlays(node)
}

/** A thunk for an existing node, sized to the node within [constraints]. */
class NodeLayoutThunk(private val node: NodeWithOverlays, constraints: Constraints) : LayoutThunk() {
  override val width = constraints.constrainWidth(node.node.size.width)
  override val height = constraints.constrainHeight(node.node.size.height)
  override val draw: (DrawScope, Canvas) -> Unit = { _, _ -> }
  override fun realize(context: ElnoviaContext, viewport: IntRect) = node
}

private class RealizingThunk(
  override val width: Int,
  override val height: Int,
  private val realizer: (ElnoviaContext, IntRect) -> NodeWithOverlays,
) : LayoutThunk() {
  override val draw: (DrawScope, Canvas) -> Unit = { _, _ -> }
  override fun realize(context: ElnoviaContext, viewport: IntRect) = realizer(context, viewport)
}

private class StateThunk(private val state: State<LayoutThunk>, private val constraints: Constraints) : LayoutThunk() {
  override val width get() = constraints.constrainWidth(state.value.width)
  override val height get() = constraints.constrainHeight(state.value.height)
  override val draw get() = state.value.draw
  override fun realize(context: ElnoviaContext, viewport: IntRect) = state.value.realize(context, viewport)
}

/** A thunk of the given size whose node is made by [realize] when it is placed. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun ElnoviaContext.LayoutThunk(
  id: RenderId,
  width: Int,
  height: Int,
  constraints: Constraints,
  realize: (ElnoviaContext, IntRect) -> NodeWithOverlays,
): LayoutThunk = RealizingThunk(constraints.constrainWidth(width), constraints.constrainHeight(height), realize)

/** Realizes [thunk] for the [viewport] (in the thunk's coordinates): its node and overlays. */
fun ElnoviaContext.realizeThunk(thunk: LayoutThunk, viewport: IntRect): NodeWithOverlays = thunk.realize(this, viewport)

/**
 * Content captured by [collectLayoutBuilder], to be laid out later by [performLayout] (or by invoking
 * it with a placement context); [id] names it.
 */
class LayoutBuilder internal constructor(val id: RenderId) : (Constraints, PlacementContext) -> LayoutThunk {
  /** Composes the content as a part of the given node. */
  internal var content: @Composable (LayoutNode) -> Unit by mutableStateOf({})

  override fun invoke(constraints: Constraints, context: PlacementContext): LayoutThunk = context.performLayout(this, constraints)
}

/** The builders collected by the innermost running [collectLayoutBuilders]. */
class LayoutBuilderStack {
  internal val levels = ArrayList<MutableList<LayoutBuilder>>()
}

val layoutBuilderStackCompositionLocal = staticCompositionLocalOf { LayoutBuilderStack() }

/** Captures [body] (with the current composition locals) without composing it here. */
@Composable
fun ElnoviaContext.collectLayoutBuilder(body: @Composable ElnoviaContext.() -> Unit): LayoutBuilder {
  val context = this
  val locals = currentCompositionLocalContext
  val builder = remember { LayoutBuilder(RenderId()) }
  builder.content = { node ->
    CompositionLocalProvider(locals) { CompositionLocalProvider(LocalLayoutNode provides node) { body(context) } }
  }
  layoutBuilderStackCompositionLocal.current.levels.lastOrNull()?.add(builder)
  return builder
}

/** Composes [body] here and returns the builders collected inside it. */
@Composable
fun ElnoviaContext.collectLayoutBuilders(body: @Composable ElnoviaContext.() -> Unit): List<LayoutBuilder> {
  val stack = layoutBuilderStackCompositionLocal.current
  val collected = ArrayList<LayoutBuilder>()
  stack.levels.add(collected)
  body(this)
  stack.levels.removeAt(stack.levels.lastIndex)
  return collected
}

/** The layout node enclosing the current composition (root, `layout { }`, layoutRef or laid-out content). */
internal val LocalLayoutNode = staticCompositionLocalOf<LayoutNode?> { null }

/** State of one `layout { }` (or overlay host) across its passes: its node, coordinates and memo. */
internal class LayoutHost(val node: LayoutNode) {
  private val memo = HashMap<Any, Any>()
  private val used = HashSet<Any>()
  private val counters = HashMap<Any, Int>()
  val path = ArrayList<Any?>()
  var coordinates: LayoutCoordinates? = null

  /** Content laid out in this pass. */
  val laidOut = ArrayList<ContentNode>()

  /** Bounds in the root, as of the last placement: a change makes overlay hosts measure again. */
  var boundsInRoot by mutableStateOf<Rect?>(null)

  /** A key unique in this pass for the [n]th use of [kind] at the current scope path. */
  fun key(kind: Any?): Any {
    val base = path.toList() + listOf(kind)
    val n = counters[base] ?: 0
    counters[base] = n + 1
    return base + n
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> slot(key: Any, init: () -> T): T {
    used.add(key)
    return memo.getOrPut(key, init) as T
  }

  fun beginPass() {
    laidOut.clear()
    used.clear()
    counters.clear()
    path.clear()
  }

  fun endPass() {
    val stale = memo.keys.filter { it !in used }
    for (k in stale) release(memo.remove(k))
  }

  fun dispose() {
    memo.values.forEach(::release)
    memo.clear()
    node.parent = null
  }

  private fun release(value: Any?) {
    (value as? LayoutNode)?.parent = null
    (value as? ContentNode)?.releaseLayers()
  }

  /** Places what this pass placed, and out of sight, into layers, the content that is only drawn. */
  fun Placeable.PlacementScope.placeAll(placed: List<Placed>, graphics: GraphicsContext) {
    for (p in placed) for (placeable in p.placeables) placeable.place(p.position)
    for (content in laidOut) {
      if (!content.drawn || content.placed) {
        content.releaseLayers()
        continue
      }
      if (content.layers.size != content.placeables.size) {
        content.releaseLayers()
        content.graphics = graphics
        content.layers = content.placeables.map { graphics.createGraphicsLayer() }
      }
      content.placeables.forEachIndexed { i, placeable -> placeable.placeWithLayer(OUT_OF_SIGHT, 0, content.layers[i]) }
    }
  }

  fun positioned(coordinates: LayoutCoordinates) {
    this.coordinates = coordinates
    node.coordinates = coordinates
    node.size = coordinates.size
    boundsInRoot = coordinates.boundsInRoot()
  }
}

private const val OUT_OF_SIGHT = -1_000_000

/** One placed node with its Compose placeables, relative to the placing layout. */
internal class Placed(val position: IntOffset, val placeables: List<Placeable>)

/**
 * Context of the placement phase of a layout: lays out builders ([performLayout]), places thunks and
 * remembers values across passes ([ID], [scope], [rememberNode], ...). It is not composable: content is
 * composed by the layout it belongs to.
 */
open class PlacementContext internal constructor(
  internal val host: LayoutHost,
  internal val scope: SubcomposeMeasureScope,
  internal val context: ElnoviaContext,
  internal val locals: CompositionLocalMap,
  internal val overlays: MutableList<OverlayEntry>,
) : Density by scope {
  internal val placed = ArrayList<Placed>()
  internal val placedThunks = ArrayList<Pair<IntOffset, LayoutThunk>>()

  /** Places [thunk] with its top-left corner at [position]. */
  fun place(position: IntOffset, thunk: LayoutThunk) {
    val realized = thunk.realize(context, IntRect(0, 0, thunk.width, thunk.height))
    val node = realized.node
    node.position = position
    if (node is ContentNode) node.placed = true
    if (node.parent == null) node.parent = host.node
    realized.overlays?.let { cell -> context.read(cell).forEach { overlays.add(OverlayEntry(it, context, host, locals)) } }
    placedThunks.add(position to thunk)
    placed.add(Placed(position, placeablesOf(node, thunk.size)))
  }

  private fun placeablesOf(node: LayoutNode, size: IntSize): List<Placeable> {
    if (node is ContentNode) return node.placeables
    val modifier = (node.pointerInputFilter as? androidx.compose.ui.ModifierInputFilter)?.modifier ?: Modifier
    return scope.subcompose(host.key(node.id)) { Spacer(modifier) }.map { it.measure(Constraints.fixed(size.width, size.height)) }
  }

  /** An id that stays the same for this call site across passes. */
  fun ID(): RenderId = host.slot(host.key("ID")) { RenderId() }

  /** Runs [body] with the call sites inside it keyed by [key] instead of by position. */
  fun <T> scope(key: Any?, body: () -> T): T {
    host.path.add(key)
    try {
      return body()
    }
    finally {
      host.path.removeAt(host.path.lastIndex)
    }
  }

  /** The value of [local] where the layout was composed. */
  fun <T> getCurrent(local: CompositionLocal<T>): T = locals[local]
}

/** The placement context of `layout { }`'s measure block; it also hands overlays to their hosts. */
class LayoutContext internal constructor(
  host: LayoutHost,
  scope: SubcomposeMeasureScope,
  context: ElnoviaContext,
  locals: CompositionLocalMap,
  overlays: MutableList<OverlayEntry>,
) : PlacementContext(host, scope, context, locals, overlays) {
  /** Shows [overlay] in the host of its key while this layout is placed. */
  fun overlay(overlay: Overlay) {
    overlays.add(OverlayEntry(overlay, context, host, locals))
  }

  /** Composes [body] for its effects, as part of this layout. */
  fun lambda(body: @Composable ElnoviaContext.() -> Unit) {
    val context = context
    scope.subcompose(host.key("lambda")) { body(context) }
  }
}

/** Placement contexts of the layouts being measured on this thread, innermost last. */
private val currentPlacement = ThreadLocal.withInitial { ArrayList<PlacementContext>() }

internal fun <T> PlacementContext.running(body: () -> T): T {
  val stack = currentPlacement.get()
  stack.add(this)
  try {
    return body()
  }
  finally {
    stack.removeAt(stack.lastIndex)
  }
}

internal fun currentPlacementContext(): PlacementContext =
  currentPlacement.get().lastOrNull() ?: error("no layout is being measured")

/**
 * A layout whose [measure] lays out builders, places thunks and returns its size. Overlays it hands
 * out are shown by the host of their key (see [uiRoot]) while it is in the composition.
 */
@Composable
fun ElnoviaContext.layout(measure: LayoutContext.(Constraints) -> IntSize) {
  val context = this
  val parent = LocalLayoutNode.current
  val registry = LocalOverlayRegistry.current
  val host = remember { LayoutHost(LayoutNode(IntSize.Zero, RenderId())) }
  host.node.parent = parent
  val locals = currentComposer.currentCompositionLocalMap
  DisposableEffect(host) {
    onDispose {
      registry?.remove(host)
      host.dispose()
    }
  }
  SubcomposeLayout(Modifier.onGloballyPositioned { host.positioned(it) }) { constraints ->
    host.beginPass()
    val overlays = ArrayList<OverlayEntry>()
    val layoutContext = LayoutContext(host, this, context, locals, overlays)
    val size = constraints.constrain(layoutContext.running { layoutContext.measure(constraints) })
    host.endPass()
    host.node.placedOffsets = layoutContext.placedThunks.map { (position, _) -> DpOffset(position.x.toDp(), position.y.toDp()) }
    registry?.update(host, overlays)
    val placed = layoutContext.placed
    val graphics = locals[LocalGraphicsContext]
    layout(size.width, size.height) {
      with(host) { placeAll(placed, graphics) }
    }
  }
}

/** Composes and measures the content of [builder] as part of the layout being measured. */
fun PlacementContext.performLayout(builder: LayoutBuilder, constraints: Constraints): LayoutThunk {
  val key = host.key(builder.id)
  val node = host.slot(key) { ContentNode() }
  node.placed = false
  node.drawn = false
  host.laidOut.add(node)
  val content = builder.content
  val placeables = scope.subcompose(key) { content(node) }.map { it.measure(constraints) }
  node.placeables = placeables
  node.size = constraints.constrain(IntSize(placeables.maxOfOrNull { it.width } ?: 0, placeables.maxOfOrNull { it.height } ?: 0))
  return ContentThunk(node)
}

/** [performLayout] in the layout being measured on this thread. */
fun ElnoviaContext.performLayout(builder: LayoutBuilder, constraints: Constraints): LayoutThunk =
  currentPlacementContext().performLayout(builder, constraints)

/** The node [factory] made for the current [key] at this call site; a new key makes a new node. */
fun <N : LayoutNode> PlacementContext.rememberNode(key: Any?, factory: () -> N): N {
  val holder = host.slot(host.key("node")) { NodeHolder() }
  if (holder.node == null || holder.key != key) {
    holder.node?.parent = null
    holder.node = factory()
    holder.key = key
  }
  @Suppress("UNCHECKED_CAST")
  return holder.node as N
}

private class NodeHolder {
  var key: Any? = null
  var node: LayoutNode? = null
}

private class ThunkState(var thunk: LayoutThunk) : State<LayoutThunk> {
  override val value get() = thunk
}

/** A state holding the thunk [block] gives on each pass. */
fun PlacementContext.rememberUpdatedLayoutThunkState(block: () -> LayoutThunk): State<LayoutThunk> {
  val thunk = block()
  return host.slot(host.key("thunkState")) { ThunkState(thunk) }.also { it.thunk = thunk }
}

/** The thunk [block] gives; if it fails, the failure is logged and an empty thunk of the minimum size stands in. */
fun PlacementContext.safeLayoutThunk(constraints: Constraints, block: () -> LayoutThunk): LayoutThunk =
  try {
    block()
  }
  catch (t: Throwable) {
    ElnoviaLogger.logger.error(t, "layout failed")
    NodeLayoutThunk(NodeWithOverlays(EmptyLayoutNode(IntSize(constraints.minWidth, constraints.minHeight), RenderId())), constraints)
  }

/** A thunk that reads [state] when it is sized and placed, so a new thunk in the state shows without a new layout. */
@Suppress("UNUSED_PARAMETER")
fun PlacementContext.boundaryLayoutThunk(id: RenderId, state: State<LayoutThunk>, constraints: Constraints): LayoutThunk =
  StateThunk(state, constraints)

/** Logger of the framework. */
object ElnoviaLogger {
  val logger = Log(Logger.getLogger("elnovia"))

  class Log internal constructor(private val logger: Logger) {
    fun error(t: Throwable, message: String) = logger.log(Level.SEVERE, message, t)
  }
}

// Stand-in for the framework's overlays (elnovia.ui.core): content a layout hands to an overlay host
// (popups), placed by the host in its own coordinates; on Compose's SubcomposeLayout.
package elnovia.ui.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.roundToIntRect
import elnovia.ElnoviaContext

/** Names an overlay host. */
open class OverlayHostKey

/** The host of the UI root: popups go there. */
object MainOverlayHost : OverlayHostKey()

/**
 * Content shown by the host of [overlayHostKey] while the layout that hands it out is placed: [draw]
 * runs in the host's layout with the host's size and the requester's bounds in host coordinates.
 */
class Overlay(
  val id: RenderId,
  val overlayHostKey: OverlayHostKey,
  val draw: ElnoviaContext.(OverlayData) -> List<Placement>,
)

/** What an overlay knows of its host: the host's size and the requesting layout's bounds, in host pixels. */
class OverlayData(val hostSize: IntSize, val anchorBounds: IntRect)

/**
 * A piece of an overlay at ([x], [y]) in host pixels: placed content (from [placement]'s `place`
 * calls), or a drawing done by [draw].
 */
class Placement(val x: Float, val y: Float, val draw: (DrawScope, Canvas) -> Unit) {
  internal var placed: Placed? = null
}

/** Runs [block] in the layout being measured and returns what it placed, plus any placements it returns. */
fun <T> ElnoviaContext.placement(block: PlacementContext.() -> T): List<Placement> {
  val current = currentPlacementContext()
  val context = PlacementContext(current.host, current.scope, this, current.locals, current.overlays)
  val result = context.running { context.block() }
  val placed = context.placedThunks.zip(context.placed) { (position, thunk), p ->
    Placement(position.x.toFloat(), position.y.toFloat(), thunk.draw).also { it.placed = p }
  }
  return placed + (result as? List<*>).orEmpty().filterIsInstance<Placement>()
}

/** An overlay handed out by a layout ([requester]) measured with [context] under [locals]. */
internal class OverlayEntry(
  val overlay: Overlay,
  val context: ElnoviaContext,
  val requester: LayoutHost,
  val locals: CompositionLocalMap,
)

/** The overlays of all layouts under a UI root, by requesting layout. */
internal class OverlayRegistry {
  val entries = mutableStateMapOf<LayoutHost, List<OverlayEntry>>()

  /** Called from the requester's measure: neither reads here nor subscribes it. */
  fun update(requester: LayoutHost, overlays: List<OverlayEntry>) {
    Snapshot.withoutReadObservation {
      if (overlays.isEmpty()) entries.remove(requester) else entries[requester] = overlays
      Unit
    }
  }

  fun remove(requester: LayoutHost) {
    entries.remove(requester)
  }
}

internal val LocalOverlayRegistry = staticCompositionLocalOf<OverlayRegistry?> { null }

/**
 * The overlay host of a UI root, sized to it: lays out and places every registered overlay once its
 * requester and the host have been placed (a new overlay may show one frame late).
 */
@Composable
internal fun OverlayHostLayer(registry: OverlayRegistry, root: LayoutNode, modifier: Modifier) {
  val host = remember { LayoutHost(LayoutNode(IntSize.Zero, RenderId())) }
  host.node.parent = root
  // Draw-only placements of the last pass, drawn over the placed content.
  val drawings = remember { mutableStateOf(emptyList<Placement>()) }
  val graphics = LocalGraphicsContext.current
  SubcomposeLayout(
    modifier
      .onGloballyPositioned { host.positioned(it) }
      .drawWithContent {
        drawContent()
        for (p in drawings.value) translate(p.x, p.y) { p.draw(this, drawContext.canvas) }
      },
  ) { constraints ->
    host.beginPass()
    val hostSize = IntSize(constraints.maxWidth, constraints.maxHeight)
    val hostCoordinates = host.coordinates.takeIf { host.boundsInRoot != null }
    val placed = ArrayList<Placed>()
    val drawn = ArrayList<Placement>()
    for ((requester, overlays) in registry.entries) {
      val anchor = anchorBounds(hostCoordinates, requester) ?: continue
      for (entry in overlays) {
        val context = PlacementContext(host, this, entry.context, entry.locals, ArrayList())
        val placements = context.running {
          context.scope(entry.overlay.id) { entry.overlay.draw(entry.context, OverlayData(hostSize, anchor)) }
        }
        for (p in placements) p.placed?.let { placed.add(it) } ?: drawn.add(p)
      }
    }
    host.endPass()
    if (drawn.isNotEmpty() || Snapshot.withoutReadObservation { drawings.value.isNotEmpty() }) drawings.value = drawn
    layout(hostSize.width, hostSize.height) {
      with(host) { placeAll(placed, graphics) }
    }
  }
}

/** The requester's bounds in the host's coordinates; null while either is not placed. */
private fun anchorBounds(host: LayoutCoordinates?, requester: LayoutHost): IntRect? {
  requester.boundsInRoot ?: return null
  val coordinates = requester.coordinates?.takeIf { it.isAttached } ?: return null
  if (host == null || !host.isAttached) return null
  return host.localBoundingBoxOf(coordinates, clipBounds = false).roundToIntRect()
}

// Stand-in for the framework's focus tree (elnovia.ui.core): FocusNode carries data, actions and
// input handlers beside Compose focus, which decides what is focused.
package elnovia.ui.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.foundation.focusGroup
import androidx.compose.ui.focus.onFocusChanged
import elnovia.ElnoviaContext
import elnovia.model.Action
import elnovia.model.Propagate
import elnovia.ui.events.HandlerScope
import fleet.compose.foundation.FocusDataContext
import fleet.compose.foundation.input.InputEvent

/**
 * A node of the focus tree. The tree is built by [rememberFocusRoot], [emitFocus] and the focus
 * modifiers of `fleet.compose.foundation`; the chain from a node to the root gives the data and
 * actions of an [elnovia.model.ActionContext].
 */
sealed class FocusNode(val parent: FocusNode?, val name: String, val debugLocation: DebugLocation?) {
  val children: MutableList<FocusNode> = mutableListOf()

  /** Contributions of the modifiers attached to this node, in attachment order. */
  internal val actions = mutableListOf<Slot<List<Action>>>()
  internal val overrideActions = mutableListOf<Slot<List<Action>>>()
  internal val dataProviders = mutableListOf<Slot<(FocusDataContext) -> Unit>>()
  internal val overrideDataProviders = mutableListOf<Slot<(FocusDataContext) -> Unit>>()
  internal val inputHandlers = mutableListOf<Slot<(HandlerScope, InputEvent) -> Propagate>>()

  /** Compose focus state of the target bound to this node (see `focusBinding`), null if none. */
  var focusState: FocusState? by mutableStateOf(null)
    internal set

  /** Requests focus for the target bound to this node while it is composed. */
  internal var requester: FocusRequester? = null

  /** This node and its ancestors, innermost first. */
  val chain: Sequence<FocusNode> get() = generateSequence(this) { it.parent }

  fun addChild(node: FocusNode) {
    children += node
  }

  fun clearChildren() {
    children.clear()
  }

  /** A structural node: it groups its children and adds nothing of its own. */
  class Transparent(parent: FocusNode?, name: String = "", debugLocation: DebugLocation? = null) :
    FocusNode(parent, name, debugLocation)

  /**
   * A leaf holding focus data. Input that reaches a focused node and is not handled by an action
   * goes to each Data node below it whose [data] is a `(HandlerScope, InputEvent) -> Propagate`.
   */
  class Data(parent: FocusNode?, debugLocation: DebugLocation?, var data: Any?) :
    FocusNode(parent, "data", debugLocation)

  override fun toString(): String = "FocusNode($name${debugLocation?.let { " @ $it" } ?: ""})"
}

/** A mutable holder, so a modifier keeps its place in a node's list while its value changes. */
internal class Slot<T>(var value: T)

/** The focus node that content composed here belongs to. */
val LocalFocusNode: ProvidableCompositionLocal<FocusNode> =
  staticCompositionLocalOf { FocusNode.Transparent(null, "detached") }

/** Where an event that runs a handler came from. */
enum class Initiator { MouseEvent, KeyboardEvent }

/** The focus node of the current composition position. */
val ElnoviaContext.focusNode: FocusNode
  @Composable get() = LocalFocusNode.current

/**
 * Creates a child of the current focus node with [factory] and keeps it in the tree while this
 * call stays in the composition. The content after it stays in the parent: see [withFocusNode].
 */
@Composable
fun <N : FocusNode> ElnoviaContext.emitFocus(factory: (FocusNode) -> N): N {
  val parent = LocalFocusNode.current
  val node = remember(parent) { factory(parent) }
  DisposableEffect(node) {
    parent.addChild(node)
    onDispose { parent.children.remove(node) }
  }
  return node
}

/** Composes [body] with [node] as the current focus node. */
@Composable
fun <T> ElnoviaContext.withFocusNode(node: FocusNode, body: @Composable ElnoviaContext.() -> T): T =
  withCompositionLocal(LocalFocusNode provides node) { body(this) }

/**
 * The Compose focus state of the current focus node's bound target, or of the nearest bound
 * ancestor (null before any focus event).
 */
@Composable
fun ElnoviaContext.focusState(): FocusState? {
  return LocalFocusNode.current.chain.firstNotNullOfOrNull { it.focusState }
}

/** The root of a focus tree; the UI root provides it as [LocalFocusNode]. */
@Composable
fun rememberFocusRoot(name: String, debugLocation: DebugLocation): FocusNode.Transparent =
  remember { FocusNode.Transparent(null, name, debugLocation) }

/**
 * Makes the modified content a focus layer (a popup): `withModifier` gives it a focus node named
 * [key], a child of the current one, and Compose focus moves inside it as a group. Focus cannot
 * leave a [modal] layer by navigation; when focus leaves a non-modal one, [onFocusLeft] is called.
 */
fun Modifier.focusLayerRoot(modal: Boolean, key: String, onFocusLeft: () -> Unit): Modifier {
  val layer = FocusLayerElement(key)
  return then(layer)
    .onFocusChanged {
      val node = layer.node ?: return@onFocusChanged
      if (node.focusState?.hasFocus == true && !it.hasFocus && !modal) onFocusLeft()
      node.focusState = it
    }
    .focusProperties { if (modal) onExit = { cancelFocusChange() } }
    .focusGroup()
}

/** Marks a focus layer in a modifier chain; `withModifier` gives it its [node]. */
class FocusLayerElement internal constructor(val key: String) : Modifier.Element {
  var node: FocusNode? = null
    internal set
}

/** Keeps [value] in [slots] while the calling composition position stays composed. */
@Composable
internal fun <T> rememberSlot(slots: MutableList<Slot<T>>, value: T): Slot<T> {
  val slot = remember(slots) { Slot(value) }
  slot.value = value
  DisposableEffect(slots, slot) {
    slots += slot
    onDispose { slots -= slot }
  }
  return slot
}

/** The node bound to the Compose target that has focus, null when that target is not bound. */
internal var focusedNode: FocusNode? = null

/** Whether anything under the UI root has Compose focus. */
internal var rootHasFocus: Boolean = false

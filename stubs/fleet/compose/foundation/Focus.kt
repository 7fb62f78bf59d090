// Stand-in for the framework's focus modifiers (fleet.compose.foundation): Compose focus targets
// bound to focus nodes, which carry focus data for actions.
package fleet.compose.foundation

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.onPreviewKeyEvent
import elnovia.model.ActionContext
import elnovia.model.CommonTrigger
import elnovia.model.DataKey
import elnovia.model.Propagate
import elnovia.model.performAction
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import elnovia.ui.core.LocalFocusNode
import elnovia.ui.core.focusedNode
import elnovia.ui.core.rememberSlot
import elnovia.ui.events.HandlerScope
import elnovia.ui.events.KeyboardModifiers
import fleet.compose.foundation.input.InputEvent

/**
 * Binds a Compose focus target to a focus node. `withModifier` gives the binding a node of its own
 * (a child of the current one) for its content; see [focusBinding].
 */
class FocusBinding private constructor(val name: String?) {
  var node: FocusNode? = null
    internal set

  companion object {
    fun unbound(name: String?): FocusBinding = FocusBinding(name)
  }
}

/** Marks the modifier chain that [binding] is applied in; `withModifier` reads it. */
internal class FocusBindingElement(val binding: FocusBinding) : Modifier.Element

/**
 * A Compose focus target bound to [binding]'s node (the current node if unbound). While it is
 * focused, key events go down the focus chain: input handlers (`overrideInputHandler`, outer
 * first), then the actions of the triggers the key fires (see [CommonTrigger]), then the input
 * method data below the node (see [FocusNode.Data]).
 */
fun Modifier.focusBinding(binding: FocusBinding): Modifier = then(FocusBindingElement(binding)).composed {
  val node = binding.node ?: LocalFocusNode.current
  val requester = remember { FocusRequester() }
  DisposableEffect(node) {
    node.requester = requester
    onDispose {
      node.focusState = null
      node.requester = null
      if (focusedNode === node) focusedNode = null
    }
  }
  Modifier
    .focusRequester(requester)
    .onFocusChanged {
      node.focusState = it
      if (it.isFocused) focusedNode = node else if (focusedNode === node) focusedNode = null
    }
    .onPreviewKeyEvent { node.focusState?.isFocused == true && dispatchKey(node, it) }
    .focusTarget()
}

/** Runs [event] down [node]'s focus chain; true if something handled it. */
internal fun dispatchKey(node: FocusNode, event: KeyEvent): Boolean {
  KeyboardModifiers.update(event.isShiftPressed, event.isAltPressed)
  val scope = HandlerScope(node, Initiator.KeyboardEvent)
  val input = InputEvent(event)
  val interceptors = node.chain.toList().asReversed().flatMap { n -> n.inputHandlers.map { it.value } }
  if (interceptors.any { it(scope, input) == Propagate.STOP }) return true
  val context = ActionContext(node, Initiator.KeyboardEvent)
  if (CommonTrigger.of(event).any { context.performAction(it) }) return true
  return inputMethods(node).any { it(scope, input) == Propagate.STOP }
}

/** Input method handlers that [FocusNode.Data] nodes below [node] hold. */
@Suppress("UNCHECKED_CAST")
private fun inputMethods(node: FocusNode): Sequence<(HandlerScope, InputEvent) -> Propagate> =
  node.children.asSequence().flatMap { child ->
    val own = (child as? FocusNode.Data)?.data as? (HandlerScope, InputEvent) -> Propagate
    sequenceOf(own).filterNotNull() + inputMethods(child)
  }

/** The modified content and everything in it cannot take focus. */
fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }

/** Requests focus for the modified content once it is composed. */
fun Modifier.autoFocus(): Modifier = composed {
  val requester = remember { FocusRequester() }
  LaunchedEffect(requester) { requester.requestFocus() }
  focusRequester(requester)
}

/** Collects focus data; the first value put under a key wins. */
class FocusDataContext {
  internal val values = mutableMapOf<DataKey<*>, Any?>()

  fun <T> put(key: DataKey<T>, value: T) {
    if (key !in values) values[key] = value
  }
}

/** Offers the data [provider] puts to actions in this focus node's chain (inner nodes first). */
fun Modifier.focusData(provider: (FocusDataContext) -> Unit): Modifier = composed {
  rememberSlot(LocalFocusNode.current.dataProviders, provider)
  Modifier
}

/** Like [focusData], but before the data of inner nodes. */
fun Modifier.overrideFocusData(provider: (FocusDataContext) -> Unit): Modifier = composed {
  rememberSlot(LocalFocusNode.current.overrideDataProviders, provider)
  Modifier
}

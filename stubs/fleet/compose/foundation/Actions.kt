// Stand-in for the framework's context-action modifiers (fleet.compose.foundation): actions offered
// by the current focus node.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import elnovia.model.Action
import elnovia.model.ActionContext
import elnovia.model.CommonTrigger
import elnovia.model.Propagate
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import elnovia.ui.core.LocalFocusNode
import elnovia.ui.core.Slot
import elnovia.ui.core.focusedNode
import elnovia.ui.core.rememberSlot
import elnovia.ui.events.KeyboardModifiers

/** Offers [action] in this focus node; actions of inner nodes get a trigger first. */
fun Modifier.contextActions(action: Action): Modifier = attachActions(listOf(action), override = false)

/** Offers [action] in this focus node before the actions of inner nodes. */
fun Modifier.overrideContextActions(action: Action): Modifier = attachActions(listOf(action), override = true)

fun Modifier.overrideContextActions(actions: List<Action>): Modifier = attachActions(actions, override = true)

/**
 * Registers [actions] on the current focus node, where the focus chain of a focused bound target
 * finds them (see [focusBinding]). When the focused Compose target is not bound, the key events
 * that reach this element from a focused child fire the actions here.
 */
private fun Modifier.attachActions(actions: List<Action>, override: Boolean): Modifier = composed {
  val node = LocalFocusNode.current
  val slot = rememberSlot(if (override) node.overrideActions else node.actions, actions)
  if (override) onPreviewKeyEvent { fireUnbound(node, slot, it) } else onKeyEvent { fireUnbound(node, slot, it) }
}

private fun fireUnbound(node: FocusNode, slot: Slot<List<Action>>, event: KeyEvent): Boolean {
  if (focusedNode != null) return false
  KeyboardModifiers.update(event.isShiftPressed, event.isAltPressed)
  val context = ActionContext(node, Initiator.KeyboardEvent)
  return CommonTrigger.of(event).any { trigger ->
    slot.value.filter { trigger in it.triggers }.any { it.perform(context) == Propagate.STOP }
  }
}

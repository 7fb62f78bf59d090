/*
 * Gives composable content a focus target and a scope that reports its focus. FocusTarget
 * remembers a FocusRequester, a state cell fed by onFocusChanged and an unbound FocusBinding,
 * chains all three onto the modifier the content is laid out with, and passes a predicate reading
 * that cell to FocusTargetScope. FocusTargetScope wraps the predicate in a FocusTargetScopeImpl
 * whose FocusState is computed on every read, so content sees focus changes without the scope
 * being rebuilt. Focus held by popups opened from the target is folded in by searching the
 * children of the local focus node.
 */
package elnovia.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import fleet.compose.foundation.FocusBinding
import fleet.compose.foundation.focusBinding

import elnovia.ElnoviaContext
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LocalFocusNode
import elnovia.ui.withModifier

/**
 * Context of content that sits on one focus target: its requester and its current focus state.
 */
interface FocusTargetScope : ElnoviaContext {
  val focusRequester: FocusRequester
  /**
   * Nullable in the interface; the implementation below always supplies one.
   */
  val focusState: FocusState?
}

/**
 * Stores no focus value of its own: every read of focusState goes back to the isFocused predicate.
 */
private class FocusTargetScopeImpl(
  override val focusRequester: FocusRequester,
  private val isFocused: () -> Boolean,
) : FocusTargetScope {
  /**
   * hasFocus is the same as isFocused, so no separate focus-within is reported, and isCaptured is
   * always false.
   */
  override val focusState: FocusState = object : FocusState {
    override val isFocused: Boolean get() = this@FocusTargetScopeImpl.isFocused()
    override val hasFocus: Boolean get() = this@FocusTargetScopeImpl.isFocused()
    override val isCaptured: Boolean get() = false
  }
}

/** Whether this node or one below it has Compose focus. */
private fun FocusNode.hasFocusWithin(): Boolean = focusState?.hasFocus == true || children.any { it.hasFocusWithin() }

/**
 * Runs [content] in a [FocusTargetScope] whose focus state follows [isFocused]. The target also
 * counts as focused while a popup opened from it has focus: a node below the current focus node has
 * focus while the Compose target bound to that node has none (the popup sits in an overlay, not in it).
 */
@Composable
fun ElnoviaContext.FocusTargetScope(
  focusRequester: FocusRequester,
  isFocused: () -> Boolean,
  content: @Composable FocusTargetScope.() -> Unit,
) {
  // Focus node of the surrounding composition; its children are searched for focus held by popups.
  val node = LocalFocusNode.current
  // Rebuilt only when the requester, the predicate or the node changes.
  val scope = remember(focusRequester, isFocused, node) {
    // Example: the target is blurred (hasFocus false) while a child node has focus, as when its
    // popup took focus, so it counts as focused. A null focusState fails the second test, since
    // null == false is false.
    FocusTargetScopeImpl(focusRequester) { isFocused() || node.focusState?.hasFocus == false && node.children.any { it.hasFocusWithin() } }
  }
  scope.content()
}

/**
 * A focus target around [content], bound to a focus node of its own (so keys reach the actions and
 * input handlers in it); the content gets its requester and focus state.
 */
@Composable
fun ElnoviaContext.FocusTarget(
  modifier: Modifier = Modifier,
  content: @Composable FocusTargetScope.() -> Unit,
) {
  // Remembered so the requester, state cell and binding survive recomposition and callers keep
  // requesting the same target.
  val focusRequester = remember { FocusRequester() }
  val focusState = remember { mutableStateOf<FocusState?>(null) }
  val focusBinding = remember { FocusBinding.unbound("focusTarget") }
  // The state cell starts null, so the target reads as unfocused until the first onFocusChanged
  // event.
  withModifier(modifier.focusRequester(focusRequester).onFocusChanged { focusState.value = it }.focusBinding(focusBinding)) {
    // The lambda reads the cell at call time, so the scope follows the latest focus event.
    FocusTargetScope(focusRequester, { focusState.value?.isFocused == true }, content)
  }
}

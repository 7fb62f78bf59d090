// Stand-in for the framework's modifier entry point (elnovia.ui): withModifier puts content in a
// Compose Box; modifier elements of the framework wrap the content instead.
package elnovia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import elnovia.ElnoviaContext
import elnovia.ui.core.DebugLocation
import elnovia.ui.core.FocusLayerElement
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LocalFocusNode
import elnovia.ui.core.focusedNode
import elnovia.ui.core.rootHasFocus
import fleet.compose.foundation.FocusBindingElement

/** A modifier element that wraps the content it modifies in code of its own. */
interface ElnoviaModifier : Modifier.Element {
  fun wrap(content: @Composable ElnoviaContext.() -> Unit, debugLocation: DebugLocation): @Composable ElnoviaContext.() -> Unit
}

/**
 * Composes [content] in a `Box(modifier, propagateMinConstraints = true)`. [ElnoviaModifier]s of
 * the chain wrap the content (the first outermost). A `focusBinding` or `focusLayerRoot` in the
 * chain gives the Box and the content a focus node of their own, a child of the current one.
 */
@Composable
fun ElnoviaContext.withModifier(modifier: Modifier, content: @Composable ElnoviaContext.() -> Unit) {
  val wrappers = modifier.foldIn(emptyList<ElnoviaModifier>()) { acc, e -> if (e is ElnoviaModifier) acc + e else acc }
  val rest = modifier.foldIn<Modifier>(Modifier) { acc, e ->
    if (e is ElnoviaModifier || e is FocusBindingElement || e is FocusLayerElement) acc else acc.then(e)
  }
  val binding = modifier.foldIn<FocusBindingElement?>(null) { acc, e -> acc ?: e as? FocusBindingElement }?.binding
  val layer = modifier.foldIn<FocusLayerElement?>(null) { acc, e -> acc ?: e as? FocusLayerElement }
  val parent = LocalFocusNode.current
  val name = layer?.key ?: binding?.name ?: "focusBinding"
  val node = if (binding == null && layer == null) parent else {
    val own = remember(parent, name) { FocusNode.Transparent(parent, name, DebugLocation(name)) }
    binding?.node = own
    layer?.node = own
    // A layer that leaves with the focus inside it (nothing has focus then) gives focus back to the target that had it when it opened.
    val focusedBefore = remember(own) { focusedNode }
    DisposableEffect(own) {
      parent.addChild(own)
      onDispose {
        parent.children.remove(own)
        if (layer != null && !rootHasFocus) focusedBefore?.requester?.requestFocus()
      }
    }
    own
  }
  val wrapped = wrappers.foldRight(content) { wrapper, inner -> wrapper.wrap(inner, DebugLocation(wrapper)) }
  CompositionLocalProvider(LocalFocusNode provides node) {
    Box(rest, propagateMinConstraints = true) { wrapped(this@withModifier) }
  }
}

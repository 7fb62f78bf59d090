/*
 * Small Compose helpers for the theme layer. Two effects run coroutines tied to the composition,
 * and a cell is fed by a flow. There is also a surface modifier, and a collector that records
 * which focus node some content sits under, so code running outside input events can use it. The
 * collector is written from a side effect each time the wrapped content composes.
 */
package fleet.compose.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

import elnovia.Cell
import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.ui.ElnoviaModifier
import elnovia.ui.core.DebugLocation
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LocalFocusNode

enum class Edge { Left, Top, Right, Bottom }

/** The pointer state a component is drawn in. */
sealed interface InteractionState {
  data object Default : InteractionState
  data object Hovered : InteractionState
  data object Pressed : InteractionState
  data object Focused : InteractionState
  data object Disabled : InteractionState
}

/** Runs [block] off the UI thread while this call is in the composition; restarts when [keys] change. */
@Composable
fun LaunchedBackgroundEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
  // Switching to Dispatchers.Default moves the work to the background pool. LaunchedEffect still
  // cancels it when the call leaves the composition or the keys change.
  LaunchedEffect(*keys) { withContext(Dispatchers.Default, block) }
}

/** Runs [block] while this call is in the composition; cancels and restarts it when [keys] change. */
@Composable
fun ElnoviaContext.launchRestart(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
  // The context receiver is not used; the block runs in the composition's coroutine context, as
  // with LaunchedEffect.
  LaunchedEffect(*keys, block = block)
}

/** A cell with the latest item of the flow [block] builds (null before the first); rebuilt when [keys] change. */
@Composable
fun <T> ElnoviaContext.flowCellRestart(vararg keys: Any?, block: () -> Flow<T>): Cell<T?> {
  // The producer restarts when the keys change, and each emission replaces the value.
  val state = produceState<T?>(null, *keys) { block().collect { value = it } }
  // The wrapper is remembered per State object, so readers keep one Cell across recompositions.
  return remember(state) {
    object : Cell<T?> {
      override fun ReadScope.read(): T? = state.value
    }
  }
}

/** Fills [shape] with [color] and strokes its outline [thickness] wide in [borderColor]. */
fun Modifier.surface(color: Color, thickness: Dp, borderColor: Color, shape: Shape): Modifier =
  background(color, shape).border(thickness, borderColor, shape)

/** Holds the focus node that the content of a modifier chain with [actionContextCollector] belongs to. */
class ActionContextCollector {
  // Null until the wrapped content first composes; only this module writes it.
  var focusNode: FocusNode? = null
    internal set
}

/** Lets [collector] give handlers run outside input events the action context of this content. */
fun Modifier.actionContextCollector(collector: ActionContextCollector): Modifier =
  then(ActionContextCollectorModifier(collector))

private class ActionContextCollectorModifier(private val collector: ActionContextCollector) : ElnoviaModifier {
  // Reads the focus node at the modifier's position and stores it only after composition succeeds,
  // so an abandoned composition writes nothing.
  override fun wrap(
    content: @Composable ElnoviaContext.() -> Unit,
    debugLocation: DebugLocation,
  ): @Composable ElnoviaContext.() -> Unit = {
    val node = LocalFocusNode.current
    SideEffect { collector.focusNode = node }
    content()
  }
}

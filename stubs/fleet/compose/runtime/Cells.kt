// Stand-in for the framework's Compose bridge for cells (fleet.compose.runtime).
package fleet.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import elnovia.Cell
import elnovia.ElnoviaContext
import elnovia.ReadScope

/** A cell computed by the latest [body], recomputed when the states it reads change. */
@Composable
fun <T> rememberCell(body: () -> T): Cell<T> {
  val latest = rememberUpdatedState(body)
  return remember {
    val derived = derivedStateOf { latest.value() }
    object : Cell<T> {
      override fun ReadScope.read(): T = derived.value
    }
  }
}

/** Composes [content] with the value of [cell]; only this call recomposes when it changes. */
@Composable
fun <T> CellConsumer(cell: Cell<T>, content: @Composable (T) -> Unit) {
  content(ElnoviaContext.read(cell))
}

package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.min
import fleet.compose.theme.launchRestart
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import elnovia.Bindings
import elnovia.Cell
import elnovia.cell
import elnovia.positionalId
import elnovia.readNonReactive
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LayoutThunk
import elnovia.ui.core.performLayout
import elnovia.ElnoviaContext

@Composable
private fun ElnoviaContext.linesCacheResizer(monospacedFontMetrics: MonospacedFontMetrics, preferredWidth: Dp, density: Density, editorData: EditorData) {
  val softWrapsEnabled: Boolean = editorData.softWrapEnabled
  // An out-of-range guide index yields null, so wrapping falls back to the preferred width.
  val guideToSoftWrapBy: Int? = editorData.guides.getOrNull(editorData.guideToSoftWrapBy)
  val editorDataCell: Cell<EditorData> = cell { editorData }
  val bindings: Bindings = capturedBindings()
  // Restarts the loop when width, density, metrics or wrap settings change. editorData is not a
  // key, so it is read through the cell non-reactively to get its latest value without a restart.
  launchRestart(preferredWidth, density, monospacedFontMetrics, softWrapsEnabled, guideToSoftWrapBy) {
    // Retry the resize every 100 ms until the lines cache reports it is done
    while (coroutineContext.isActive) {
      delay(100)
      // Example: a guide at column 80 with 8dp characters gives 640dp, capped at a 500dp preferred
      // width.
      val floatingWidth: Dp = if (softWrapsEnabled && guideToSoftWrapBy != null) {
        min(preferredWidth, monospacedFontMetrics.charWidth * guideToSoftWrapBy)
      } else if (softWrapsEnabled) {
        preferredWidth
      } else {
        Dp.Infinity
      }
      if (readNonReactive(editorDataCell).linesCacheResizer.resize(floatingWidth, density, bindings, monospacedFontMetrics)) break
    }
  }
}

@Composable
fun ElnoviaContext.createInterlineHostId(): Int {
  return positionalId()
}

@Composable
private fun ElnoviaContext.PopupLayout(popupLayoutBuilder: LayoutBuilder, constraints: Constraints, popupConstraints: Constraints): LayoutThunk {
  // The outer constraints are coerced into popupConstraints' bounds, so the popup's limits win.
  return performLayout(popupLayoutBuilder, popupConstraints.constrain(constraints))
}

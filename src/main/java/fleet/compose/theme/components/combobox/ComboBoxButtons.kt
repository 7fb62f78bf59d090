/*
 * Holds the arrow button's two square minimum sizes: 24 dp for the plain button and 28 dp for the
 * large one.
 */
package fleet.compose.theme.components.combobox

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/** Minimum sizes of the combo box's arrow button, which are also the size of its icon box. */
object ComboBoxButtons {
  val minSize: DpSize = DpSize(24.dp, 24.dp)
  val largeMinSize: DpSize = DpSize(28.dp, 28.dp)
}

/*
 * Named outline widths in dp, ranging from 0.5 up to 2.
 */
package fleet.compose.theme.components

import androidx.compose.ui.unit.dp

/** Basic outline thicknesses. */
object Thickness {
  val thin = 0.5.dp
  val regular = 1.dp
  val thick = 2.dp
}

/*
 * Replaces any previous density with the fixed one held here.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.Density

internal class ConstantDensity(val density: Density) : (Density) -> Density {
  override fun invoke(previous: Density): Density {
    return density
  }
}

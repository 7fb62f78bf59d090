/*
 * Supplier returning the same stored density on every call.
 */
package elnovia.ui.core

import androidx.compose.ui.unit.Density

internal class DensityProvider(
  val density: Density,
) : () -> Density {
  override fun invoke(): Density {
    return density
  }
}

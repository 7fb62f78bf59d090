// Stand-in for the theme's font metrics, measured with Skia.
package fleet.compose.theme.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import fleet.compose.theme.LocalFontResources
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMetrics

/** Skia metrics of a font at a size, plus the widths of a space and a symbol and the line spacing, in px. */
class ResolvedFontMetrics(val metrics: FontMetrics, val spaceWidth: Float, val symbolWidth: Float, val spacing: Float)

/** Measures [fontSpec]'s family, weight and size at the current density. */
@Composable
fun resolveFontMetrics(fontSpec: FontSpec): ResolvedFontMetrics {
  val density = LocalDensity.current
  val resources = LocalFontResources.current
  return remember(fontSpec, density, resources) {
    val typeface = resources.typeface(fontSpec.family, fontSpec.weight)
    val font = Font(typeface, with(density) { fontSpec.size.toPx() })
    ResolvedFontMetrics(font.metrics, font.measureTextWidth(" "), font.measureTextWidth("m"), font.spacing)
  }
}

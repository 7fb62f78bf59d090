/*
 * Draws a theme-keyed icon centred in a fixed-size box whose size, fill and tint come from
 * IconDecorations, and declares the theme keys of the combo box's expand and collapse arrows.
 */
package fleet.compose.theme.components.combobox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Icon
import elnovia.ElnoviaContext
import elnovia.model.ThemeKey

/** How a [MinimalIcon] is drawn: its tint (null keeps the image's colours), box size and box fill. */
data class IconDecorations(val tintColor: Color?, val boxSize: DpSize, val background: Color?)

/**
 * A 16 dp box with no fill that shows the image in its own colours.
 */
val standardCompactIconDecorations: IconDecorations = IconDecorations(tintColor = null, boxSize = DpSize(16.dp, 16.dp), background = null)

/** The combo box's own icons. */
object Res {
  object drawable {
    val Arrow_expand: ThemeKey<String> = ThemeKey("icons.arrowExpand")
    val Arrow_collapse: ThemeKey<String> = ThemeKey("icons.arrowCollapse")
  }
}

/** The icon [res], centred in a box of the decorations' size and fill, in their tint. */
@Composable
fun ElnoviaContext.MinimalIcon(res: ThemeKey<String>, decorations: IconDecorations) {
  // A null background becomes transparent, so the box still takes its size but paints nothing.
  Box(Modifier.size(decorations.boxSize).background(decorations.background ?: Color.Transparent), contentAlignment = Alignment.Center) {
    // The tint is passed as the palette's "icon" entry; with no tint the palette is null.
    Icon(res, palette = decorations.tintColor?.let { mapOf("icon" to it) })
  }
}

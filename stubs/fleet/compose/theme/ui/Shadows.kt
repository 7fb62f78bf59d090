// Stand-in for the theme's shadows, drawn with Compose's shadow modifier.
package fleet.compose.theme.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.shadow as composeShadow

/** Shadow presets: colour, offset and blur radius in dp. */
object ShadowSize {
  val small: Shadow = Shadow(Color(0x29000000), Offset(0f, 1f), 4f)
  val medium: Shadow = Shadow(Color(0x33000000), Offset(0f, 2f), 8f)
  val large: Shadow = Shadow(Color(0x3D000000), Offset(0f, 4f), 16f)
}

/** Casts [shadow] under [shape]; the elevation is half the blur radius. */
fun Modifier.shadow(shadow: Shadow, shape: Shape): Modifier = composeShadow(
  elevation = (shadow.blurRadius / 2).dp,
  shape = shape,
  clip = false,
  ambientColor = shadow.color,
  spotColor = shadow.color,
)

fun Modifier.largeShadow(shape: Shape): Modifier = shadow(ShadowSize.large, shape)

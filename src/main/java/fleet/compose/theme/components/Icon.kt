/*
 * Draws theme-keyed icons loaded from classpath PNGs. Icon resolves the key to a name and loads
 * and decodes the image once per name. It then draws the image sized, rotated and optionally
 * tinted, or a bordered placeholder box when the resource is missing.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.theme
import elnovia.ElnoviaContext
import elnovia.model.ThemeKey

/**
 * 16×16 dp; menu rows also use it for the spacer that stands in for a missing icon.
 */
@Composable
fun getDefaultIconSize(): DpSize = DpSize(16.dp, 16.dp)

/**
 * Draws the icon that [icon] names in the theme (the key's own name when the theme has none): the
 * image `icons/<name>.png` of the resources, where `<name>` is the part after the last dot. The
 * palette's "icon" colour (else the content colour) tints it; without one it keeps its own
 * colour. [rotation] turns it, in degrees. An icon with no image shows as an outlined square.
 */
@Composable
fun ElnoviaContext.Icon(
  icon: ThemeKey<String>,
  size: DpSize = getDefaultIconSize(),
  modifier: Modifier = Modifier,
  palette: Map<String, Color>? = null,
  rotation: State<Float>? = null,
) {
  // E.g. a theme value "ui.chevronRight" gives the name "chevronRight"; a value with no dot is
  // used whole.
  val name = (theme.getOrNull(icon) ?: icon.name).substringAfterLast('.')
  // Keyed on the name, so the resource is read again only when the resolved name changes.
  val image = remember(name) { loadIcon(name) }
  val tint = palette?.get("icon") ?: LocalContentColor.current.takeIf { it.isSpecified }
  // rotation is read inside the graphicsLayer block, so a change redraws the layer without
  // recomposing Icon.
  val sized = modifier.size(size).graphicsLayer { rotationZ = rotation?.value ?: 0f }
  if (image != null) {
    Image(image, contentDescription = name, modifier = sized, colorFilter = tint?.let { ColorFilter.tint(it) })
  } else {
    // The placeholder outline uses the tint when there is one, else gray.
    Box(sized.border(Thickness.regular, tint ?: Color.Gray))
  }
}

/**
 * Returns null when the resource is absent. The stream is closed after its bytes are read, and
 * Skia decodes those bytes into a bitmap.
 */
private fun loadIcon(name: String): ImageBitmap? =
  ButtonStyle::class.java.getResourceAsStream("/icons/$name.png")?.use {
    org.jetbrains.skia.Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()
  }

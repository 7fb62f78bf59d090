/*
 * Draws an endless inline loading bar: a clipped box, twice the chosen height, in which a
 * theme-coloured radial glow slides back and forth. An infinite transition drives the glow's
 * horizontal offset, and the measured constraints supply the travel distance and stretch factors.
 */
package fleet.compose.theme.components.progressIndicators

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.noriaAnimateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.compose.theme.density
import fleet.compose.theme.theme
import fleet.compose.theme.keys.ThemeKeys
import elnovia.ElnoviaContext
import kotlin.math.max

@Composable
fun ElnoviaContext.ProgressInline(
  modifier: Modifier = Modifier,
  size: ProgressBarSize = ProgressBarSize.DEFAULT,
) {
  // The drawn box is double this value, so DEFAULT gives a 48dp box.
  val height = when (size) {
    ProgressBarSize.DEFAULT -> 24.dp
    ProgressBarSize.COMPACT -> 20.dp
  }
  val progressInlineTransition = rememberInfiniteTransition()
  // The gradient sweeps horizontally back and forth across the box, one direction per cycle.
  val cycleTimeMs = 1_500
  BoxWithConstraints(modifier.height(height * 2).clipToBounds(),) {
    val theme = theme
    val density = density
    // Stretch factor for the round gradient. A 200px by 48px box gives about 4.17, which widens
    // the glow into an ellipse as wide as the box.
    val ratio = constraints.maxWidth.toFloat() / constraints.maxHeight
    val maxWidth = constraints.maxWidth
    val maxHeight = constraints.maxHeight
    val maxHeightDp = with(density) { maxHeight.toDp() }
    // Linear sweep from -1.5 to 1.5 widths, 1500 ms in each direction; for a 200px box that is
    // -300px to 300px. At both ends the glow lies outside the clipped area.
    val progressLoadingOffsetPx by progressInlineTransition.noriaAnimateFloat(
      -1.5f * maxWidth,
      1.5f * maxWidth,
      infiniteRepeatable(tween(cycleTimeMs, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
    )
    val progressLoadingBrush = Brush.radialGradient(listOf(theme[ThemeKeys.progressInlineForeground], Color.Transparent))
    // The upward shift of half the box height puts the glow's centre on the top edge, so only its
    // lower half shows. Scaling the shorter axis by the ratio turns the circle into an ellipse.
    Box(
      Modifier.fillMaxSize()
        .offset(with(density) { progressLoadingOffsetPx.toDp() }, -maxHeightDp / 2)
        .scale(max(ratio, 1f), max(1/ratio, 1f))
        .background(progressLoadingBrush),
    )
  }
}

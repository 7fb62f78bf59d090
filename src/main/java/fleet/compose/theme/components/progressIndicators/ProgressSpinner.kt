/*
 * Draws a progress spinner as a sync icon that keeps rotating. The public overload picks the icon
 * key and an optional tint, then passes an icon-drawing lambda to the private overload. The
 * private overload runs an endless linear 0–360 degree animation inside `boundary`, centers the
 * lambda in a Box and hands it the rotation as a State.
 */
package fleet.compose.theme.components.progressIndicators

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.noriaAnimateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.getDefaultIconSize
import fleet.compose.theme.theme
import fleet.compose.theme.keys.ThemeKeys
import elnovia.ElnoviaContext
import elnovia.ui.components.IslandsLayoutLocals
import elnovia.ui.components.ProgressIndicators
import elnovia.ui.core.boundary

@Composable
fun ElnoviaContext.ProgressSpinner(
    modifier: Modifier = Modifier,
    type: ProgressSpinnerType = ProgressSpinnerType.DEFAULT,
    size: DpSize = getDefaultIconSize(),
    color: Color? = if (type == ProgressSpinnerType.DEFAULT) theme[ThemeKeys.progressSpinner] else null
) {
    ProgressSpinner(modifier) { rotation: State<Float> ->
        val icon = when {
            // The Old progress style takes priority over `type`, so even ACCENTED shows the plain
            // sync icon in that style.
            IslandsLayoutLocals.LocalProgressStyle.current == ProgressIndicators.Old -> ThemeKeys.sync
            type == ProgressSpinnerType.ACCENTED -> ThemeKeys.sync2
            else -> ThemeKeys.sync
        }
        // A null color gives a null palette; otherwise the single "icon" key is mapped to the
        // tint.
        val palette = color?.let { mapOf("icon" to it) }
        Icon(icon, size = size, palette = palette, rotation = rotation)
    }
}
@Composable
private fun ElnoviaContext.ProgressSpinner(
    modifier: Modifier = Modifier,
    durationInMillis: Int = 1000,
    body: @Composable BoxScope.(rotation: State<Float>) -> Unit
) {
    boundary {
        // Degrees run 0→360 at constant speed and then restart, so with the default 1000 ms there
        // is one full turn per second. The State itself is passed on, not its value, so the angle
        // is read inside the body.
        val rotation = rememberInfiniteTransition().noriaAnimateFloat(
            0f, 360f,
            infiniteRepeatable(
                animation = tween(
                    durationMillis = durationInMillis,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Restart
            )
        )
        // propagateMinConstraints passes the caller's minimum size from `modifier` on to the icon.
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
            propagateMinConstraints = true
        ) {
            body(rotation)
        }
    }
}

/*
 * Draws progress bars and attaches them to content. ProgressIndicatorBox creates an indicator or
 * takes one and hands it to the builder, which writes RUNNING, a percent and determinacy into it.
 * RenderProgress then reads the indicator back and draws a compact bar over the content, or a 2 dp
 * spacer when it is not running. InlineProgressIndicatorBox shows ProgressInline instead, and only
 * while running. The factories back each indicator with a state cell, and withProgress marks an
 * indicator RUNNING for the length of a suspend block and FINISHED afterwards.
 */
package fleet.compose.theme.components.progressIndicators

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.noriaAnimateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import fleet.compose.theme.theme
import fleet.compose.theme.keys.ThemeKeys

import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

import elnovia.ElnoviaContext
import elnovia.state
import elnovia.ui.core.boundary

/**
 * A bar split into a filled part and a remaining part, in proportion to completedPercent.
 */
@Composable
fun ElnoviaContext.ProgressBarDeterminate(
    modifier: Modifier = Modifier,
    completedPercent: Float,
    size: ProgressBarSize = ProgressBarSize.DEFAULT
) {
    // Clamps the percent to 0..100 before scaling to 0..1, so 150 becomes 1.0 and -5 becomes 0.0.
    // Changes animate linearly over 300 ms rather than jumping.
    val mappedValue by animateFloatAsState(
        targetValue = completedPercent.coerceIn(0f, 100f) / 100f,
        animationSpec = tween(durationMillis = 300, easing = LinearEasing)
    )

    // DEFAULT is a 6 dp bar with 2 dp corners; COMPACT is a 2 dp bar with 1 dp corners.
    val (height, radius) = when (size) {
        ProgressBarSize.DEFAULT -> 6.dp to 2.dp
        ProgressBarSize.COMPACT -> 2.dp to 1.dp
    }

    Row(modifier) {
        // A Row weight must be positive, so a segment whose share is exactly 0 is left out instead
        // of given weight 0.
        if (mappedValue > 0f) {
            Box(
                Modifier
                    .weight(mappedValue)
                    .height(height)
                    .background(
                        theme[ThemeKeys.progressDeterminateForeground],
                        RoundedCornerShape(radius)
                    )
            )
        }
        // The 1 dp gap appears only while both segments are shown. At 0 or 1 the bar is a single
        // unbroken segment.
        if (mappedValue > 0f && mappedValue < 1f) {
            Spacer(Modifier.width(1.dp))
        }
        // Weights are relative, so the two segments split the row in the ratio mappedValue : 1 -
        // mappedValue. At 0.25 the filled part takes a quarter.
        if (mappedValue < 1f) {
            Box(
                Modifier
                    .weight(1f - mappedValue)
                    .height(height)
                    .background(
                        theme[ThemeKeys.progressDeterminateBackground],
                        RoundedCornerShape(radius)
                    )
            )
        }
    }
}

/**
 * A full-width bar with a highlight that sweeps from left to right once per second and then
 * restarts.
 */
@Composable
fun ElnoviaContext.ProgressBarIndeterminate(
    modifier: Modifier = Modifier,
    size: ProgressBarSize = ProgressBarSize.DEFAULT
) {
    boundary {
        val (height, radius) = when (size) {
            ProgressBarSize.DEFAULT -> 6.dp to 2.dp
            ProgressBarSize.COMPACT -> 2.dp to 1.dp
        }

        val infiniteTransition = rememberInfiniteTransition()
        // One sweep takes 1000 ms.
        val cycleTimeMs = 1000

        // Highlight position sweeps across the bar once per cycle
        val shift by infiniteTransition.noriaAnimateFloat(
            -1f,
            2f,
            infiniteRepeatable(
                animation = tween(cycleTimeMs, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            )
        )

        val foreground = theme[ThemeKeys.progressIndeterminateForeground]
        val accent = theme[ThemeKeys.progressIndeterminateForegroundAccent]

        Box(modifier.fillMaxWidth()) {
            // The colour stops sit at shift - 0.5, shift and shift + 0.5, in fractions of the
            // width. The accent peaks at shift and fades to the foreground half a width to either
            // side. Because shift runs from -1 to 2, the whole highlight lies outside 0..1 at both
            // ends of a sweep.
            Box(
                Modifier.fillMaxWidth()
                    .height(height)
                    .background(
                        Brush.horizontalGradient(
                            (shift - .5f) to foreground,
                            shift to accent,
                            (shift + .5f) to foreground
                        ),
                        RoundedCornerShape(radius)
                    )
            )
        }
    }
}

/**
 * Makes a new indicator with the given determinacy, passes it to the builder and draws the compact
 * bar over the built content.
 */
@Composable
fun ElnoviaContext.ProgressIndicatorBox(
    modifier: Modifier = Modifier,
    isDeterminate: Boolean = false,
    builder: @Composable ElnoviaContext.(MutableProgressIndicator) -> Unit
) {
    val indicator = elnoviaProgressIndicator(isDeterminate)
    ProgressIndicatorBox(indicator, modifier, builder)
}

/**
 * The type parameter lets the builder receive the caller's own indicator type, such as a
 * CompoundProgressIndicator whose child handles it can give out.
 */
@Composable
fun <T : ElnoviaProgressIndicator> ElnoviaContext.ProgressIndicatorBox(
    progressIndicator: T,
    modifier: Modifier = Modifier,
    builder: @Composable ElnoviaContext.(T) -> Unit
) {
    // propagateMinConstraints passes this box's minimum size on to the builder's content and to
    // the overlay.
    Box(modifier, propagateMinConstraints = true) {
        builder(progressIndicator)
        // The indicator is laid out after the builder content and matched to the parent's size, so
        // it is drawn over that content.
        Box(Modifier.matchParentSize(), propagateMinConstraints = true) {
            RenderProgress(progressIndicator)
        }
    }
}

/**
 * Like ProgressIndicatorBox, but it shows ProgressInline instead of a bar, and the indicator
 * always starts indeterminate.
 */
@Composable
fun ElnoviaContext.InlineProgressIndicatorBox(
    modifier: Modifier = Modifier,
    size: ProgressBarSize = ProgressBarSize.DEFAULT,
    builder: @Composable ElnoviaContext.(MutableProgressIndicator) -> Unit
) {
    Box(modifier, propagateMinConstraints = true) {
        val indicator = elnoviaProgressIndicator(false)
        builder(indicator)
        // Only RUNNING shows the inline indicator; any other state removes it.
        if (read(indicator).state == ProgressState.RUNNING) {
            boundary {
                ProgressInline(size = size)
            }
        }
    }
}

/**
 * Always draws COMPACT bars, whatever size the caller uses elsewhere.
 */
@Composable
private fun ElnoviaContext.RenderProgress(indicator: ElnoviaProgressIndicator) = boundary {
    val indicatorState = read(indicator)
    if (indicatorState.state == ProgressState.RUNNING) {
        if (indicatorState.isDeterminate) {
            ProgressBarDeterminate(
                completedPercent = indicatorState.completedPercent,
                size = ProgressBarSize.COMPACT
            )
        } else {
            ProgressBarIndeterminate(size = ProgressBarSize.COMPACT)
        }
    } else {
        // Reserves the same 2 dp as the COMPACT bar, so the content does not shift when the
        // indicator starts or stops.
        Spacer(Modifier.height(2.dp))
    }
}

/**
 * The public entry point, which exposes only the MutableProgressIndicator interface.
 */
@Composable
fun ElnoviaContext.elnoviaProgressIndicator(isDeterminate: Boolean): MutableProgressIndicator {
    return elnoviaProgressIndicator(ProgressIndicatorState(isDeterminate))
}

@Composable
private fun ElnoviaContext.elnoviaProgressIndicator(initialIndicatorState: ProgressIndicatorState): ElnoviaProgressIndicatorImpl {
    // The indicator wraps this cell, so all of its reads and writes go through it.
    val cell = state { initialIndicatorState }
    return ElnoviaProgressIndicatorImpl(cell)
}

@Composable
fun ElnoviaContext.compoundProgressIndicator(): CompoundProgressIndicator {
    // Starts with no children, so read reports the default state until a child is first changed.
    val cell =
        state<PersistentMap<Any, CompoundProgressIndicator.ChildState>> { persistentHashMapOf() }
    return CompoundProgressIndicator(cell)
}

/**
 * Each of these sets a fixed value by passing an updater that ignores the current one.
 */
fun MutableProgressIndicator.setDeterminate(value: Boolean) = setDeterminate { value }

fun MutableProgressIndicator.setCompletedPercent(value: Float) =
    setCompletedPercent { value }

fun MutableProgressIndicator.setState(value: ProgressState) = setState { value }

/**
 * Returns f's result. If f throws, FINISHED is still set before the exception propagates.
 */
suspend fun <T> withProgress(
    progressIndicator: MutableProgressIndicator,
    f: suspend CoroutineScope.() -> T
): T {
    // RUNNING is set inside try, so the finally block still runs if setting it throws.
    return try {
        progressIndicator.setState(ProgressState.RUNNING)
        // coroutineScope returns only after every child coroutine of f completes.
        coroutineScope(f)
    } finally {
        // Runs on normal return, on exception and on cancellation, so the indicator never stays
        // RUNNING after f ends.
        progressIndicator.setState(ProgressState.FINISHED)
    }
}

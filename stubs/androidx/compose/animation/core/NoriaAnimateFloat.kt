// Stand-in for the forked Compose member InfiniteTransition.noriaAnimateFloat, on animateFloat.
package androidx.compose.animation.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** A float that [animationSpec] animates from [initialValue] to [targetValue] for ever. */
@Composable
fun InfiniteTransition.noriaAnimateFloat(
  initialValue: Float,
  targetValue: Float,
  animationSpec: InfiniteRepeatableSpec<Float>,
): State<Float> = animateFloat(initialValue, targetValue, animationSpec)

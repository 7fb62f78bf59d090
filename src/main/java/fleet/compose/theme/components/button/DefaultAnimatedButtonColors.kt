/*
 * Wraps another ButtonColors and animates each color it reports, so a change of interaction state
 * fades to the new color instead of jumping to it. Each of the four color methods asks the wrapped
 * colors for a target in the same ElnoviaContext and passes it to animateColorAsState with that
 * method's own spec.
 */
package fleet.compose.theme.components.button

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.InteractionState
import elnovia.ElnoviaContext

class DefaultAnimatedButtonColors(
  private val buttonColors: ButtonColors,
  private val containerAnimationSpec: AnimationSpec<Color>,
  private val contentAnimationSpec: AnimationSpec<Color>,
  private val borderAnimationSpec: AnimationSpec<Color>,
  private val focusOutlineAnimationSpec: AnimationSpec<Color>
) : ButtonColors {
  /**
   * Shorthand constructor that uses one animation spec for container, content, border and focus
   * outline alike.
   */
  constructor(buttonColors: ButtonColors, animationSpec: AnimationSpec<Color>) : this(
    buttonColors = buttonColors,
    containerAnimationSpec = animationSpec,
    contentAnimationSpec = animationSpec,
    borderAnimationSpec = animationSpec,
    focusOutlineAnimationSpec = animationSpec
  )

  @Composable
  override fun ElnoviaContext.containerColor(interactionState: InteractionState): Color {
    val targetColor = with(buttonColors) { containerColor(interactionState) }
    // animateColorAsState keeps its state per call site in the composition, so the returned value
    // trails the target until the spec finishes.
    val animatedColor = animateColorAsState(targetColor, containerAnimationSpec)
    return animatedColor.value
  }

  @Composable
  override fun ElnoviaContext.contentColor(interactionState: InteractionState): Color {
    val targetColor = with(buttonColors) { contentColor(interactionState) }
    val animatedColor = animateColorAsState(targetColor, contentAnimationSpec)
    return animatedColor.value
  }

  @Composable
  override fun ElnoviaContext.borderColor(interactionState: InteractionState): Color {
    // A null border from the wrapped colors becomes Transparent because the animation needs a
    // concrete color, so a border that disappears fades out rather than vanishing at once.
    val targetColor = with(buttonColors) { borderColor(interactionState) } ?: Color.Transparent
    val animatedColor = animateColorAsState(targetColor, borderAnimationSpec)
    return animatedColor.value
  }

  @Composable override fun ElnoviaContext.focusOutline(interactionState: InteractionState): Color {
    // Unlike the border, the wrapped focus outline is used as is, with no null fallback.
    val animatedColor = animateColorAsState(with(buttonColors) { focusOutline(interactionState) }, focusOutlineAnimationSpec)
    return animatedColor.value
  }
}

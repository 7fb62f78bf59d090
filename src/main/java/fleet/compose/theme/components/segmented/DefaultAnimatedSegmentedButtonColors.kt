/*
 * Wraps another SegmentedButtonColors and animates every color it returns. Each override asks the
 * wrapped instance for the target color for the current selection and interaction state. It then
 * passes that color to animateColorAsState with its own spec, so a change fades in instead of
 * jumping. The methods are composable because the animation state is kept per call site across
 * recompositions.
 */
package fleet.compose.theme.components.segmented

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.InteractionState
import elnovia.ElnoviaContext

class DefaultAnimatedSegmentedButtonColors(
    private val segmentedButtonColors: SegmentedButtonColors,
    private val containerAnimationSpec: AnimationSpec<Color>,
    private val contentAnimationSpec: AnimationSpec<Color>,
    private val iconAnimationSpec: AnimationSpec<Color>,
    private val borderAnimationSpec: AnimationSpec<Color>
) : SegmentedButtonColors {
    /**
     * Uses one shared spec for the container, content, icon and border colors.
     */
    constructor(
        segmentedButtonColors: SegmentedButtonColors,
        animationSpec: AnimationSpec<Color>
    ) : this(
        segmentedButtonColors,
        animationSpec,
        animationSpec,
        animationSpec,
        animationSpec
    )

    @Composable
    override fun ElnoviaContext.containerColor(selected: Boolean, interactionState: InteractionState): Color {
        // The `with` block calls the wrapped object's ElnoviaContext extension members, and the
        // outer context stays the receiver.
        val currentColor = with(segmentedButtonColors) { containerColor(selected, interactionState) }
        // Returns the current in-between value of the animation. On the first composition this
        // equals the target.
        return animateColorAsState(currentColor, containerAnimationSpec).value
    }

    @Composable
    override fun ElnoviaContext.contentColor(selected: Boolean, interactionState: InteractionState): Color {
        val currentColor = with(segmentedButtonColors) { contentColor(selected, interactionState) }
        return animateColorAsState(currentColor, contentAnimationSpec).value
    }

    @Composable
    override fun ElnoviaContext.iconColor(selected: Boolean, interactionState: InteractionState): Color {
        val currentColor = with(segmentedButtonColors) { iconColor(selected, interactionState) }
        return animateColorAsState(currentColor, iconAnimationSpec).value
    }

    @Composable
    override fun ElnoviaContext.borderColor(selected: Boolean, interactionState: InteractionState): Color {
        // The wrapped border color may be null. It is replaced with Transparent so a border can
        // fade in or out instead of appearing abruptly.
        val currentColor = with(segmentedButtonColors) { borderColor(selected, interactionState) }
        return animateColorAsState(
            currentColor ?: Color.Transparent,
            borderAnimationSpec
        ).value
    }
}

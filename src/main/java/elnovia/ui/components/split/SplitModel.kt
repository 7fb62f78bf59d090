/*
 * Describes a two-part split view: its direction, how the parts share space when resized, the
 * splitter's look, and a state cell holding the splitter position. SplitContext collects the two
 * parts a builder declares. SplitModel turns the stored SplitState into the first part's length
 * for a given available length and, on a drag, writes back a state of the same kind. Which part a
 * PartPreserve length belongs to comes from the model's policy, not from the state.
 */
package elnovia.ui.components.split

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import elnovia.ElnoviaContext
import elnovia.StateCell

/** VERTICAL stacks the parts top and bottom; HORIZONTAL puts them side by side. */
enum class SplitDirection { VERTICAL, HORIZONTAL }

/**
 * Splitter look: line colour and thickness, the hit zone across the line (widened while hovered),
 * hover and press indicator colours and the insets of the line along its length.
 */
data class SplitViewOptions(
  val splitterColor: Color,
  val thickness: Dp,
  val enabledZoneWidth: Dp = 2.dp,
  val hoveredZoneWidth: Dp = 4.dp,
  val hoveredIndicatorColor: Color = Color.Transparent,
  val pressedIndicatorColor: Color = Color.Transparent,
  val hoveredEdgeRadiusColor: Color = Color.Transparent,
  val pressedEdgeRadiusColor: Color = Color.Transparent,
  val hideIndicatorWhenDragging: Boolean = false,
  val firstPartStartInset: Dp = 0.dp,
  val secondPartStartInset: Dp = 0.dp,
  val endInset: Dp = 0.dp,
)

/** How the parts share the space when the view is resized. */
sealed class StretchPolicy {
  /** The first part keeps [ratio] of the space. */
  data class Ratio(val ratio: Float = 0.5f) : StretchPolicy()

  /** One part (the first unless [preserveFirst] is false) keeps [length]; the other takes the rest. */
  data class PartPreserve(val length: Dp, val preserveFirst: Boolean = true) : StretchPolicy()
}

/** The splitter position: a ratio, or the length of the preserved part. */
sealed class SplitState {
  /**
   * ratio is the first part's share of the available length; firstLength clamps the result to that
   * length.
   */
  data class Ratio(val ratio: Float) : SplitState()
  /**
   * length is the length of the part the policy preserves.
   */
  data class PartPreserve(val length: Dp) : SplitState()

  companion object {
    /**
     * The initial state a policy implies: its ratio, or its preserved length.
     */
    fun fromPolicy(policy: StretchPolicy): SplitState = when (policy) {
      is StretchPolicy.Ratio -> Ratio(policy.ratio)
      is StretchPolicy.PartPreserve -> PartPreserve(policy.length)
    }
  }
}

/** Direction, policy, look and position cell of one split view, with the drag maths. */
class SplitModel internal constructor(
  val direction: SplitDirection,
  val stretchPolicy: StretchPolicy,
  val options: SplitViewOptions,
  val state: StateCell<SplitState>,
) {
  /**
   * Which part a PartPreserve state measures; it is true under a Ratio policy.
   */
  private val preserveFirst get() = (stretchPolicy as? StretchPolicy.PartPreserve)?.preserveFirst ?: true

  /** Length of the first part for [available] space (both parts, without the splitter), in dp. */
  fun firstLength(splitState: SplitState, available: Dp): Dp = when (splitState) {
    is SplitState.Ratio -> available * splitState.ratio
    is SplitState.PartPreserve -> if (preserveFirst) splitState.length else available - splitState.length
  }.coerceIn(0.dp, available.coerceAtLeast(0.dp))

  /** Moves the splitter by [delta] along the split axis. */
  fun drag(delta: Dp, available: Dp) {
    // The new first length is built from the clamped current one, so a stored length larger than
    // the space is normalised on the first drag. With the first part preserved, a length of 400,
    // 300 dp available and a delta of -10 store 290.
    state.update { current ->
      val first = (firstLength(current, available) + delta).coerceIn(0.dp, available.coerceAtLeast(0.dp))
      // With 300 dp available and ratio 0.5 the first part is 150; a delta of 30 gives 180 and
      // ratio 0.6. With no space the ratio is kept, which avoids a division by zero.
      when (current) {
        is SplitState.Ratio -> SplitState.Ratio(if (available > 0.dp) first / available else current.ratio)
        is SplitState.PartPreserve -> SplitState.PartPreserve(if (preserveFirst) first else available - first)
      }
    }
  }
}

/**
 * The public way to build a SplitModel, whose constructor is internal.
 */
fun createSplitModel(
  direction: SplitDirection,
  stretchPolicy: StretchPolicy,
  options: SplitViewOptions,
  state: StateCell<SplitState>,
): SplitModel = SplitModel(direction, stretchPolicy, options, state)

/** Collects the two parts a split view builder declares. */
class SplitContext(val context: ElnoviaContext) {
  // The parts a builder gave; a later call to first or second replaces the earlier one.
  private var firstPart: (@Composable ElnoviaContext.() -> Unit)? = null
  private var secondPart: (@Composable ElnoviaContext.() -> Unit)? = null

  fun first(content: @Composable ElnoviaContext.() -> Unit) {
    firstPart = content
  }

  fun second(content: @Composable ElnoviaContext.() -> Unit) {
    secondPart = content
  }

  // A part that was never declared becomes an empty composable, so both parts always exist.
  fun collect(): Pair<@Composable ElnoviaContext.() -> Unit, @Composable ElnoviaContext.() -> Unit> {
    val empty: @Composable ElnoviaContext.() -> Unit = {}
    return Pair(firstPart ?: empty, secondPart ?: empty)
  }
}

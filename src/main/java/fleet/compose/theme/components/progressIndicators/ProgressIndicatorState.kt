/*
 * Immutable snapshot of an indicator; the defaults give an indeterminate, not-started, 0%
 * indicator.
 */
package fleet.compose.theme.components.progressIndicators

data class ProgressIndicatorState(
  val isDeterminate: Boolean = false,
  val completedPercent: Float = 0f,
  val state: ProgressState = ProgressState.NOT_STARTED,
)

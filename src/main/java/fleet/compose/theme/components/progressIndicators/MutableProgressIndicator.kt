/*
 * Setters take updaters so that each change is computed from the current value; the fixed-value
 * setDeterminate, setCompletedPercent and setState extensions wrap these.
 */
package fleet.compose.theme.components.progressIndicators

/**
 * The writable side of a progress indicator. Each setter derives the new value of its field from the
 * current one.
 */
interface MutableProgressIndicator : ElnoviaProgressIndicator {
  fun setDeterminate(updater: (isDeterminate: Boolean) -> Boolean)

  fun setCompletedPercent(updater: (completedPercent: Float) -> Float)

  fun setState(updater: (state: ProgressState) -> ProgressState)
}

/*
 * Backs both the read-only indicator and its mutable interface with one StateCell of
 * ProgressIndicatorState. Each setter runs the caller's updater on one field's current value
 * inside myState.update. It then writes back a copy that leaves the other fields unchanged.
 */
package fleet.compose.theme.components.progressIndicators

import elnovia.ReadScope
import elnovia.StateCell
import elnovia.readNonReactive

internal class ElnoviaProgressIndicatorImpl(private val myState: StateCell<ProgressIndicatorState>) : ElnoviaProgressIndicator,
                                                                                                    MutableProgressIndicator {
  override fun ReadScope.read(): ProgressIndicatorState = read(myState)

  override fun setDeterminate(updater: (isDeterminate: Boolean) -> Boolean) {
    myState.update {
      it.copy(isDeterminate = updater(it.isDeterminate))
    }
  }

  override fun setCompletedPercent(updater: (completedPercent: Float) -> Float) {
    myState.update {
      it.copy(completedPercent = updater(it.completedPercent))
    }
  }

  override fun setState(updater: (state: ProgressState) -> ProgressState) {
    myState.update {
      it.copy(state = updater(it.state))
    }
  }

  /**
   * Uses readNonReactive because toString has no ReadScope receiver to call read from.
   */
  override fun toString(): String = readNonReactive(myState).toString()
}

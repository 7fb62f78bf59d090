/*
 * Merges many progress sources into one reading. Every child lives in a single persistent map,
 * held in one state cell and keyed by a key the caller chooses. A child handle reads and rewrites
 * only its own entry, and read() folds the whole map into one ProgressIndicatorState each time it
 * is read.
 */
package fleet.compose.theme.components.progressIndicators

import kotlinx.collections.immutable.PersistentMap

import elnovia.ReadScope
import elnovia.StateCell

/**
 * One indicator over keyed children: running while any child runs, finished once every child has
 * finished, not started otherwise. While running it is determinate only if every running child is,
 * and shows their mean percent.
 */
class CompoundProgressIndicator(private val children: StateCell<PersistentMap<Any, ChildState>>) : ElnoviaProgressIndicator {
  /** The progress of one child. */
  data class ChildState(val indicatorState: ProgressIndicatorState = ProgressIndicatorState())

  override fun ReadScope.read(): ProgressIndicatorState {
    val states = read(children).values.map { it.indicatorState }
    val running = states.filter { it.state == ProgressState.RUNNING }
    return when {
      // Two determinate children running at 40 and 80, plus one finished child, give a determinate
      // 60. A single indeterminate running child makes the whole indicator indeterminate.
      running.isNotEmpty() -> ProgressIndicatorState(
        isDeterminate = running.all { it.isDeterminate },
        completedPercent = running.map { it.completedPercent }.average().toFloat(),
        state = ProgressState.RUNNING,
      )
      // The emptiness check is needed because all() is true on an empty list, which would report
      // an indicator with no children as finished.
      states.isNotEmpty() && states.all { it.state == ProgressState.FINISHED } -> ProgressIndicatorState(state = ProgressState.FINISHED)
      else -> ProgressIndicatorState()
    }
  }

  /** The child under [key], added on its first change; it reads and writes its entry of this indicator. */
  fun child(key: Any): MutableProgressIndicator = object : MutableProgressIndicator {
    // A key with no entry reads as the default state.
    override fun ReadScope.read(): ProgressIndicatorState = read(children)[key]?.indicatorState ?: ProgressIndicatorState()

    override fun setDeterminate(updater: (isDeterminate: Boolean) -> Boolean) =
      update { it.copy(isDeterminate = updater(it.isDeterminate)) }

    override fun setCompletedPercent(updater: (completedPercent: Float) -> Float) =
      update { it.copy(completedPercent = updater(it.completedPercent)) }

    override fun setState(updater: (state: ProgressState) -> ProgressState) = update { it.copy(state = updater(it.state)) }

    // Starts from the stored state, or the default when there is none, so the first setter call
    // creates the entry; put returns a new map and leaves the old one as it was.
    private fun update(f: (ProgressIndicatorState) -> ProgressIndicatorState) = children.update { map ->
      map.put(key, ChildState(f(map[key]?.indicatorState ?: ProgressIndicatorState())))
    }
  }
}

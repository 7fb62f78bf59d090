/*
 * Callback that raises the last-applied scroll timestamp to the command's timestamp through
 * ScrollTimestampMax, so the value only grows.
 */
package elnovia.ui.components.editor

import andel.editor.EditorScrollCommand

import elnovia.StateCell

internal class ScrollTimestampUpdate(
  private val lastScrollCommandTimestamp: StateCell<Long>,
  private val scrollCommand: EditorScrollCommand
) : Function0<Unit> {
  operator override fun invoke() {
    lastScrollCommandTimestamp.update(ScrollTimestampMax(scrollCommand))
  }
}

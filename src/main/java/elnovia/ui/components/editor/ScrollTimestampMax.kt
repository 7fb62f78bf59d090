/*
 * Update function that never lowers the stored scroll timestamp: with 9 stored and a command
 * stamped 7, the result stays 9.
 */
package elnovia.ui.components.editor

import andel.editor.EditorScrollCommand

internal class ScrollTimestampMax(
  private val scrollCommand: EditorScrollCommand
) : Function1<Long, Long> {
  operator override fun invoke(storedTimestamp: Long): Long {
    return maxOf(storedTimestamp, scrollCommand.timestamp)
  }
}

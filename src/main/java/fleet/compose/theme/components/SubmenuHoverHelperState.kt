/*
 * Three phases of a submenu hover helper; only Active carries data, a deque of cursor offsets each
 * paired with a Long.
 */
package fleet.compose.theme.components

import androidx.compose.ui.geometry.Offset
import kotlin.collections.ArrayDeque

internal sealed class SubmenuHoverHelperState {
  data object Inactive : SubmenuHoverHelperState()
  data object Initializing : SubmenuHoverHelperState()
  class Active(
    val latestCursorPositions: ArrayDeque<Pair<Offset, Long>>,
  ) : SubmenuHoverHelperState()
}

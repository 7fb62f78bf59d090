// Stand-in for the theme's drag event position.
package fleet.compose.theme.events

import androidx.compose.ui.unit.DpOffset

/** A drag position relative to the dragged element and to the screen. */
data class DragPosition(val sourceRelative: DpOffset, val screenRelative: DpOffset)

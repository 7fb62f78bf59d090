/*
 * Places the four measured parts of a split button along the top edge and raises whichever button
 * is focused. If both flags are true, the left button wins because its branch is checked first.
 */
package fleet.compose.theme.components

import androidx.compose.ui.layout.Placeable

internal class SplitButtonPlacement(
  private val focusLeftButton: Boolean,
  private val focusRightButton: Boolean,
  private val border: Placeable,
  private val separator: Placeable,
  private val leftButton: Placeable,
  private val rightButton: Placeable,
) : (Placeable.PlacementScope) -> Unit {
  override operator fun invoke(scope: Placeable.PlacementScope) {
    // The focused button is drawn above the border; otherwise the border is on top.
    val (borderZIndex, leftButtonZIndex, rightButtonZIndex) =
      when {
        focusLeftButton -> Triple(2f, 3f, 1f)
        focusRightButton -> Triple(2f, 1f, 3f)
        else -> Triple(3f, 1f, 1f)
      }

    with(scope) {
      border.place(0, 0, borderZIndex)
      // Example: a left width of 40 and a separator width of 1 put the separator at x=40 and the
      // right button at x=41. Z-index 0 keeps the separator beneath everything else.
      separator.place(leftButton.width, 0, 0f)
      leftButton.place(0, 0, leftButtonZIndex)
      rightButton.place(leftButton.width + separator.width, 0, rightButtonZIndex)
    }
  }
}

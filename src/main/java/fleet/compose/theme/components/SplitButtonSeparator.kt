/*
 * Draws the divider between the two halves of a split button as a plain Box filled with
 * separatorColor, with its width taken from Thickness.regular. The BoxScope receiver is not used
 * for alignment, so the enclosing layout decides where the bar sits.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SplitButtonSeparator(private val separatorColor: Color) : @Composable (BoxScope) -> Unit {
  /**
   * Draws a 1dp-wide, 16dp-tall bar.
   */
  @Composable override operator fun invoke(box: BoxScope) {
    Box(
      Modifier.width(Thickness.regular).height(16.dp).background(separatorColor)
    )
  }
}

/*
 * Draws the fixed label of the left half, taking its color from the Colors passed at call time and
 * its font features from the button style.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext

internal class SplitButtonLeftLabel(
  private val text: String,
  private val style: ButtonStyle,
) : @Composable (ElnoviaContext, Colors) -> Unit {
  @Composable override operator fun invoke(context: ElnoviaContext, colors: Colors) {
    context.UiText(
      text,
      colors.foreground,
      fontFeatures = style.decorations.fontFeatures,
    )
  }
}

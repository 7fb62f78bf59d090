/*
 * Declares the tile-style button, which fills in tile defaults from TileButtons and hands every
 * argument to ComposeButton.
 */
package fleet.compose.theme.components.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import elnovia.ClosureContext
import elnovia.ElnoviaContext

/**
 * Each omitted argument is read from TileButtons. The default interaction source is remembered, so
 * hover and press state survive recomposition, and a caller can pass its own
 * MutableInteractionSource to observe that state. A null borderThickness is accepted and passed
 * through unchanged.
 */
@Composable
fun ElnoviaContext.TileButton(
  onClick: ClosureContext.() -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  shape: Shape = TileButtons.shape,
  buttonColors: ButtonColors = with(TileButtons) { buttonColors() },
  borderThickness: Dp? = TileButtons.borderThickness,
  focusOutlineThickness: Dp = TileButtons.focusOutlineThickness,
  minSize: DpSize = TileButtons.minSize,
  contentPadding: PaddingValues = TileButtons.contentPadding,
  content: @Composable RowScope.() -> Unit
) = ComposeButton(onClick, modifier, enabled, interactionSource, shape, buttonColors, borderThickness, minSize, focusOutlineThickness, contentPadding, content)

/*
 * Builds buttons from plain Compose modifiers. ComposeButton reduces the interaction source,
 * enabled flag and focus to one InteractionState, then asks a ButtonColors for the container,
 * content, border and focus colours of that state. The content colour reaches children through
 * LocalContentColor, which UiText uses as its default colour. DefaultButtonColors maps each state
 * to one of its fixed colours. TileButtons holds the default measurements for square tile buttons.
 */
package fleet.compose.theme.components.button

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.InteractionState
import fleet.compose.theme.components.LocalContentColor
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.focusRing
import fleet.compose.theme.components.interactionState
import elnovia.ClosureContext
import elnovia.ElnoviaContext

/** Colours of a button by interaction state; a null border draws none. */
interface ButtonColors {
  @Composable
  fun ElnoviaContext.containerColor(interactionState: InteractionState): Color

  @Composable
  fun ElnoviaContext.contentColor(interactionState: InteractionState): Color

  /**
   * When this is null, ComposeButton draws no border even if a thickness is given.
   */
  @Composable
  fun ElnoviaContext.borderColor(interactionState: InteractionState): Color?

  @Composable
  fun ElnoviaContext.focusOutline(interactionState: InteractionState): Color
}

/** Button colours of the "off" state, by interaction state (the border also shows focus). */
class DefaultButtonColors(
  private val offDefaultBackground: Color,
  private val offDisabledBackground: Color,
  private val offHoverBackground: Color,
  private val offPressedBackground: Color,
  private val offDefaultContent: Color,
  private val offDisabledContent: Color,
  private val offHoverContent: Color,
  private val offPressedContent: Color,
  private val offDefaultBorder: Color,
  private val offFocusBorder: Color,
  private val offDisabledBorder: Color,
  private val offHoverBorder: Color,
  private val offPressedBorder: Color,
  private val offFocusOutline: Color,
) : ButtonColors {
  /**
   * Focused falls to else here and in contentColor, so focus changes only the border and outline,
   * never the fill or text.
   */
  @Composable
  override fun ElnoviaContext.containerColor(interactionState: InteractionState): Color = when (interactionState) {
    InteractionState.Hovered -> offHoverBackground
    InteractionState.Pressed -> offPressedBackground
    InteractionState.Disabled -> offDisabledBackground
    else -> offDefaultBackground
  }

  @Composable
  override fun ElnoviaContext.contentColor(interactionState: InteractionState): Color = when (interactionState) {
    InteractionState.Hovered -> offHoverContent
    InteractionState.Pressed -> offPressedContent
    InteractionState.Disabled -> offDisabledContent
    else -> offDefaultContent
  }

  /**
   * Never null, so with this class a border is drawn whenever the button has a border thickness.
   */
  @Composable
  override fun ElnoviaContext.borderColor(interactionState: InteractionState): Color = when (interactionState) {
    InteractionState.Hovered -> offHoverBorder
    InteractionState.Pressed -> offPressedBorder
    InteractionState.Disabled -> offDisabledBorder
    InteractionState.Focused -> offFocusBorder
    else -> offDefaultBorder
  }

  /**
   * The same in every state. ComposeButton shows the outline only while the button is focused and
   * enabled.
   */
  @Composable
  override fun ElnoviaContext.focusOutline(interactionState: InteractionState): Color = offFocusOutline
}

/**
 * A button in [buttonColors] by its interaction state: [content] is drawn in the content colour,
 * on the container colour inside a border of [borderThickness] (none when null); focus shows an
 * outline of [focusOutlineThickness]. A click calls [onClick].
 */
@Composable
fun ElnoviaContext.ComposeButton(
  onClick: ClosureContext.() -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  interactionSource: MutableInteractionSource,
  shape: Shape,
  buttonColors: ButtonColors,
  borderThickness: Dp?,
  minSize: DpSize,
  focusOutlineThickness: Dp,
  contentPadding: PaddingValues,
  content: @Composable RowScope.() -> Unit,
) {
  // Read separately because interactionState reports only press and hover.
  val focused by interactionSource.collectIsFocusedAsState()
  // Disabled wins; focus shows while the button is neither hovered nor pressed.
  val state = interactionState(interactionSource).let {
    // Examples: focused and hovered gives Hovered, focused at rest gives Focused, and disabled and
    // pressed gives Disabled.
    if (!enabled) InteractionState.Disabled else if (focused && it == InteractionState.Default) InteractionState.Focused else it
  }
  // Read once, so the same value decides both whether the border modifier is added and its colour.
  val border = with(buttonColors) { borderColor(state) }
  // Modifier order matters. The focus ring comes first. Background and border sit outside the
  // padding, so they fill the padded area. The minimum size includes the padding. Clicks and hover
  // are caught over the whole padded area. With no indication, the state colours carry all the
  // feedback.
  Row(
    modifier
      .focusRing(focused && enabled, shape, with(buttonColors) { focusOutline(state) }, focusOutlineThickness)
      .background(with(buttonColors) { containerColor(state) }, shape)
      .then(if (borderThickness != null && border != null) Modifier.border(borderThickness, border, shape) else Modifier)
      .defaultMinSize(minSize.width, minSize.height)
      .clickable(interactionSource, indication = null, enabled = enabled) { ElnoviaContext.onClick() }
      .hoverable(interactionSource, enabled)
      .padding(contentPadding),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Children read this through LocalContentColor; UiText, for one, takes it as its default
    // colour.
    CompositionLocalProvider(LocalContentColor provides with(buttonColors) { contentColor(state) }) { content() }
  }
}

/** Defaults of [TileButton]: a square tile in the ghost button's colours. */
object TileButtons {
  val shape: Shape = RoundedCornerShape(6.dp)
  val borderThickness: Dp? = Thickness.regular
  val focusOutlineThickness: Dp = Thickness.thick
  /**
   * A 56 dp minimum with 8 dp padding on each side leaves at least 40 dp square for content.
   */
  val minSize: DpSize = DpSize(56.dp, 56.dp)
  val contentPadding: PaddingValues = PaddingValues(8.dp)

  @Composable
  fun ElnoviaContext.buttonColors(): ButtonColors = ghostButtonColors()
}

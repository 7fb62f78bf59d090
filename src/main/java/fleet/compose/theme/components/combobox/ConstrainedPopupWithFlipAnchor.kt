/*
 * Shows a combo box's list in a popup anchored to the field and keeps it on whichever side has
 * room. The composable keeps three pieces of state that its callbacks share: the measured anchor
 * width, whether the pointer is over the anchor, and whether focus is inside. FlipPositionProvider
 * picks the side and the horizontal offset each time the popup is placed. Closing happens in two
 * ways, and both write false into the caller's isVisible: a dismiss request that is ignored while
 * the pointer is on the anchor, and, under CloseOnUnfocus, a focus effect.
 */
package fleet.compose.theme.components.combobox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import fleet.compose.theme.DefaultPopupModifier
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.ui.components.PopupFocusPolicy
import elnovia.ui.withModifier
import kotlin.math.max

/** The side of its field that a combo box's list opens on when there is room. */
enum class ListViewPopupPreferredPlacement { Top, Bottom }

/**
 * Lays out [content] with [inputModifier] inside [modifier] and, while [isVisible] is true,
 * [popupContent] in a popup on the [preferredPlacement] side of it, or on the other side when less
 * room is left there than the popup's height (below: at least [minBelowSpacePx]). With
 * [matchAnchorWidth] the popup is as wide as the content. The popup takes no focus, so typing stays
 * in the content. A press outside both closes it; under [PopupFocusPolicy.CloseOnUnfocus] so does
 * focus leaving the content.
 */
@Composable
internal fun ElnoviaContext.ConstrainedPopupWithFlipAnchor(
  isVisible: StateCell<Boolean>,
  preferredPlacement: ListViewPopupPreferredPlacement,
  matchAnchorWidth: Boolean,
  minBelowSpacePx: Float,
  popupFocusPolicy: PopupFocusPolicy,
  modifier: Modifier,
  inputModifier: Modifier,
  popupContent: @Composable ElnoviaContext.() -> Unit,
  content: @Composable ElnoviaContext.() -> Unit,
) {
  // Width in pixels, reported by onSizeChanged; it stays 0 until the anchor is first measured.
  val anchorWidth = remember { mutableStateOf(0) }
  // Written by the pointer tracker below and read by onDismissRequest.
  val pointerOnAnchor = remember { mutableStateOf(false) }
  val hasFocus = remember { mutableStateOf(false) }
  if (popupFocusPolicy == PopupFocusPolicy.CloseOnUnfocus) {
    // Checked once focus has settled, so focus moving within the content does not close the popup.
    val focused = hasFocus.value
    // A plain array held by remember, so writing to it causes no recomposition; it carries the
    // previous focus value from one effect run to the next.
    val wasFocused = remember { booleanArrayOf(false) }
    // Relaunched on every change of focused. Only a true-to-false step closes the popup, so
    // starting unfocused leaves it open and gaining focus only records the new value.
    LaunchedEffect(focused) {
      if (wasFocused[0] && !focused) isVisible.update { false }
      wasFocused[0] = focused
    }
  }
  // A press on the content (e.g. its arrow button) is the content's to handle, not a dismissal.
  val pointerTracking = Modifier.pointerInput(Unit) {
    awaitPointerEventScope {
      while (true) {
        // The Initial pass sees each event before the content's own handlers, and nothing here
        // consumes it, so controls inside still get their presses.
        val type = awaitPointerEvent(PointerEventPass.Initial).type
        // Only Enter and Exit change the flag; moves and presses leave it as it is.
        if (type == PointerEventType.Enter || type == PointerEventType.Exit) pointerOnAnchor.value = type == PointerEventType.Enter
      }
    }
  }
  Box(modifier.onFocusChanged { hasFocus.value = it.hasFocus }) {
    // The popup is composed inside this box, so its anchor bounds and the width it may match are
    // those of the inputModifier box, not of the outer box.
    Box(inputModifier.onSizeChanged { anchorWidth.value = it.width }.then(pointerTracking)) {
      content()
      if (read(isVisible)) {
        // Remembered per placement and minimum space, so recompositions reuse the same provider.
        val positionProvider = remember(preferredPlacement, minBelowSpacePx) { FlipPositionProvider(preferredPlacement, minBelowSpacePx) }
        Popup(
          positionProvider,
          onDismissRequest = { if (!pointerOnAnchor.value) isVisible.update { false } },
          properties = PopupProperties(focusable = false),
        ) {
          // Converts the pixel width to dp at the current density: 300 px at density 1.5 gives 200
          // dp.
          val widthModifier = if (matchAnchorWidth) Modifier.width(with(LocalDensity.current) { anchorWidth.value.toDp() }) else Modifier
          withModifier(DefaultPopupModifier.then(widthModifier), popupContent)
        }
      }
    }
  }
}

/** Puts the popup on the preferred side of the anchor, on the other side when it does not fit there. */
private class FlipPositionProvider(
  private val preferredPlacement: ListViewPopupPreferredPlacement,
  private val minBelowSpacePx: Float,
) : PopupPositionProvider {
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    // The room below must cover both the popup and minBelowSpacePx. A window 800 high with the
    // anchor bottom at 600 leaves 200 below, which fails for a 300 px popup.
    val fitsBelow = windowSize.height - anchorBounds.bottom >= max(popupContentSize.height.toFloat(), minBelowSpacePx)
    val fitsAbove = anchorBounds.top >= popupContentSize.height
    // When neither side fits, each preference keeps its own side: Bottom stays below and Top stays
    // above.
    val below = when (preferredPlacement) {
      ListViewPopupPreferredPlacement.Bottom -> fitsBelow || !fitsAbove
      ListViewPopupPreferredPlacement.Top -> !fitsAbove && fitsBelow
    }
    // Keeps the popup inside the window horizontally. With left 700, window 800 and popup 200, x
    // is 600; a popup wider than the window gets x = 0.
    val x = anchorBounds.left.coerceIn(0, max(0, windowSize.width - popupContentSize.width))
    // Above the anchor, the popup's bottom meets the anchor's top: top 570 and height 300 give y =
    // 270.
    return IntOffset(x, if (below) anchorBounds.bottom else anchorBounds.top - popupContentSize.height)
  }
}

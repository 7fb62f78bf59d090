/*
 * Popup placement and the popup widgets built on it. withCloseablePopup tracks the anchor's size
 * and shows a Compose Popup while its visibility cell is true. It positions the popup with
 * placePopup, which tries the requested side, then the opposite one, then clamps into the window.
 * A remembered close action and focusLayerRoot turn Cancel, ClosePopup and loss of focus into
 * setting the cell false. popupButton toggles that cell from a button, DropdownPopup fills a popup
 * with a list whose confirm closes it, and layoutPopupWithinHost places a popup in a placement
 * context, laying it out again to fit when needed.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import fleet.compose.foundation.autoFocus
import fleet.compose.foundation.contextActions
import fleet.compose.theme.Analytics
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.Colors
import fleet.compose.theme.components.Icon
import fleet.compose.theme.keys.ThemeKeys

import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.StateCell
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.buildAction
import elnovia.model.performAction
import elnovia.state
import elnovia.ui.components.list.ListItemOpts
import elnovia.ui.components.list.ListOptions
import elnovia.ui.components.list.ListView
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.ListScrollCommand
import elnovia.ui.components.list.ListState
import elnovia.ui.core.LayoutThunk
import elnovia.ui.core.PlacementContext
import elnovia.ui.core.focusLayerRoot
import elnovia.ui.events.HandlerScope
import elnovia.ui.withModifier

enum class DropdownSize { DEFAULT, LARGE }

/** Content of a popup. */
typealias PopupBuilder = @Composable ElnoviaContext.() -> Unit

/** Side of the anchor a popup opens on. */
enum class PopupPlace { Left, Top, Right, Bottom }

/**
 * By default the popup opens below its anchor.
 */
data class PopupPosition(val placement: PopupPlace = PopupPlace.Bottom)

/** Size rules for a popup relative to its anchor. */
enum class PopupConstraints { AtLeastParentWidth }

/**
 * How a popup treats focus: it takes none, keeps it until closed, or takes it and closes when focus
 * moves elsewhere.
 */
enum class PopupFocusPolicy { NonFocusable, Modal, CloseOnUnfocus }

/**
 * Places a popup of [size] on the [place] side of [anchor], on the other side when it does not fit
 * in [window], and keeps it inside the window.
 */
private fun placePopup(anchor: IntRect, window: IntSize, size: IntSize, place: PopupPlace): IntOffset {
  // Origin that puts the popup against the given side of the anchor: top edges aligned for Left
  // and Right, left edges aligned for Top and Bottom.
  fun at(p: PopupPlace) = when (p) {
    PopupPlace.Left -> IntOffset(anchor.left - size.width, anchor.top)
    PopupPlace.Top -> IntOffset(anchor.left, anchor.top - size.height)
    PopupPlace.Right -> IntOffset(anchor.right, anchor.top)
    PopupPlace.Bottom -> IntOffset(anchor.left, anchor.bottom)
  }
  // True only when the whole popup lies inside the window.
  fun fits(o: IntOffset) = o.x >= 0 && o.y >= 0 && o.x + size.width <= window.width && o.y + size.height <= window.height
  val opposite = when (place) {
    PopupPlace.Left -> PopupPlace.Right
    PopupPlace.Top -> PopupPlace.Bottom
    PopupPlace.Right -> PopupPlace.Left
    PopupPlace.Bottom -> PopupPlace.Top
  }
  // Example: anchor bottom 580 in a 600-high window and a popup 100 high with place Bottom, so y =
  // 580 does not fit. Top gives y = anchor.top - 100 and is taken if that fits; otherwise the
  // requested side is kept and clamped below.
  val origin = at(place).takeIf { fits(it) } ?: at(opposite).takeIf { fits(it) } ?: at(place)
  // When the popup is larger than the window the upper bound is 0, so it sits at the edge: width
  // 300 in a window 250 wide gives x = 0.
  return IntOffset(
    origin.x.coerceIn(0, (window.width - size.width).coerceAtLeast(0)),
    origin.y.coerceIn(0, (window.height - size.height).coerceAtLeast(0)),
  )
}

/**
 * Lays out [content] and, while [visibility] is true, a popup with [provideContent] next to it. An
 * outside click, Escape or a ClosePopup action sets [visibility] to false; so does focus leaving the
 * popup under [PopupFocusPolicy.CloseOnUnfocus].
 */
@Composable
fun ElnoviaContext.withCloseablePopup(
  visibility: StateCell<Boolean>,
  provideContent: PopupBuilder,
  popupFocusPolicy: PopupFocusPolicy = PopupFocusPolicy.CloseOnUnfocus,
  popupPositionConstraints: PopupConstraints? = null,
  popupPosition: PopupPosition = PopupPosition(),
  content: @Composable ElnoviaContext.() -> Unit,
) {
  // Last measured anchor size, used for the AtLeastParentWidth minimum; it is zero before the
  // first measurement.
  val anchorSize = remember { mutableStateOf(IntSize.Zero) }
  withModifier(Modifier.onSizeChanged { anchorSize.value = it }) {
    content()
    // Reading the cell subscribes this composition, so toggling it adds or removes the popup.
    if (read(visibility)) {
      val close = { visibility.update { false } }
      // Keyed on popupPosition, a data class, so an equal position keeps the same provider.
      val provider = remember(popupPosition) {
        object : PopupPositionProvider {
          override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
            placePopup(anchorBounds, windowSize, popupContentSize, popupPosition.placement)
        }
      }
      // Modal and CloseOnUnfocus popups both open as focusable popups; only NonFocusable does not.
      val focusable = popupFocusPolicy != PopupFocusPolicy.NonFocusable
      // Converted with the current density; null leaves the popup's width unconstrained.
      val minWidth = with(LocalDensity.current) {
        if (popupPositionConstraints == PopupConstraints.AtLeastParentWidth) anchorSize.value.width.toDp() else null
      }
      // Compose calls onDismissRequest, for example on a click outside the popup, and close sets
      // the cell false.
      Popup(provider, onDismissRequest = close, properties = PopupProperties(focusable = focusable)) {
        // Keyed on the cell. stop() keeps the trigger from reaching handlers further out, so one
        // Cancel closes one popup.
        val closeAction = remember(visibility) {
          buildAction(ActionId("popup.close"), "Close Popup") {
            shortcut(CommonTrigger.ClosePopup)
            shortcut(CommonTrigger.Cancel)
            callback { visibility.update { false }; stop() }
          }
        }
        // A focusable popup takes focus when it opens: the request enters the layer's first focusable content.
        withModifier(
          (if (focusable) Modifier.autoFocus() else Modifier)
            .focusLayerRoot(popupFocusPolicy == PopupFocusPolicy.Modal, "popup") {
              // The first argument makes the layer modal only for Modal. This callback closes the
              // popup only under CloseOnUnfocus.
              if (popupFocusPolicy == PopupFocusPolicy.CloseOnUnfocus) close()
            }
            .contextActions(closeAction)
            .let { if (minWidth != null) it.widthIn(min = minWidth) else it }
        ) {
          provideContent()
        }
      }
    }
  }
}

/**
 * A button that opens [popupBuilder] on click and closes it on a second click. [content] draws the
 * button's face in its current colours; a chevron follows it.
 */
@Composable
fun ElnoviaContext.popupButton(
  popupBuilder: PopupBuilder,
  modifier: Modifier = Modifier,
  popupPosition: PopupPosition = PopupPosition(),
  popupConstraints: PopupConstraints? = null,
  buttonStyle: ButtonStyle,
  enabled: Boolean = true,
  shown: StateCell<Boolean> = state { false },
  analyticsMetadata: Analytics.Metadata? = null,
  content: @Composable RowScope.(Colors, popupShown: Boolean) -> Unit,
) {
  // The default CloseOnUnfocus policy applies, so moving focus elsewhere closes the popup.
  withCloseablePopup(
    visibility = shown,
    provideContent = popupBuilder,
    popupPositionConstraints = popupConstraints,
    popupPosition = popupPosition,
  ) {
    // Read here so the face and the chevron recompose when the popup opens or closes.
    val popupShown = read(shown)
    Button(onClick = { shown.update { !it } }, modifier = modifier, style = buttonStyle, enabled = enabled) { colors ->
      Row(verticalAlignment = Alignment.CenterVertically) {
        content(colors, popupShown)
        // The right-pointing chevron is turned a quarter clockwise while closed and a quarter
        // counter-clockwise while open, so it flips when the popup opens.
        Icon(
          ThemeKeys.chevronRightIcon,
          size = buttonStyle.decorations.iconSize,
          palette = mapOf("icon" to colors.foreground),
          rotation = rememberUpdatedState(if (popupShown) -90f else 90f),
        )
      }
    }
  }
}

/**
 * The list a dropdown opens: [items] drawn by [renderFn], the cursor on [selectedItem]; confirming a
 * selectable item calls [onSelect] and closes the popup.
 */
@Composable
internal fun <T> ElnoviaContext.DropdownPopup(
  items: List<T>,
  selectedItem: T,
  heightKeyFn: ReadScope.(T) -> Any,
  selectableFn: ReadScope.(T) -> Boolean,
  onSelect: HandlerScope.(T) -> Unit,
  renderFn: @Composable ElnoviaContext.(T, ListItemOpts) -> Unit,
) {
  // indexOf gives -1 when the selected item is not in the list; coercing it to 0 puts the cursor
  // and the first scroll on the first item.
  val selectedIndex = items.indexOf(selectedItem).coerceAtLeast(0)
  // confirmOnClick makes a click confirm like the keyboard; selectFirstItem = false keeps the
  // cursor on selectedIndex.
  val model = ListModel(
    items = items,
    renderer = renderFn,
    state = state { ListState(selection = setOf(selectedIndex), scrollCommand = ListScrollCommand(selectedIndex)) },
    focusedIndexCell = state { selectedIndex },
    options = ListOptions(selectFirstItem = false, confirmOnClick = true),
    onConfirm = { item ->
      onSelect(item)
      performAction(actionContext, CommonTrigger.ClosePopup)
    },
    selectableFn = selectableFn,
    heightKeyFn = heightKeyFn,
  )
  withModifier(popupStyleModifier()) {
    // autoFocus gives the list focus as the popup opens, so keys reach it at once.
    ListView(model, Modifier.autoFocus())
  }
}

/**
 * Places a popup laid out as [layoutThunk] on the [place] side of [placementTarget] in a host of
 * [hostSize]: on the opposite side when only that one has room, and laid out again by
 * [layoutThunkBuilder] to the room there when neither has enough. Top and bottom popups line up
 * with the target's start edge in [direction]. With [keepFocusWithinHostBounds] the popup is kept
 * inside the host. [popupPlace] learns the side taken; [adjustPopupPlacement] may move the origin.
 * Returns the origin and the thunk to place.
 */
fun PlacementContext.layoutPopupWithinHost(
  layoutThunk: LayoutThunk,
  placementTarget: IntRect,
  hostSize: IntSize,
  place: PopupPlace,
  direction: LayoutDirection,
  keepFocusWithinHostBounds: Boolean,
  popupPlace: (PopupPlace) -> Unit,
  adjustPopupPlacement: PlacementContext.(IntOffset, PopupPlace) -> IntOffset,
  layoutThunkBuilder: PlacementContext.(Constraints) -> LayoutThunk,
): Pair<IntOffset, LayoutThunk> {
  fun horizontal(p: PopupPlace) = p == PopupPlace.Left || p == PopupPlace.Right
  // Free space between the target and the host's edge on each side, never negative even when the
  // target reaches outside the host.
  fun room(p: PopupPlace) = when (p) {
    PopupPlace.Left -> placementTarget.left
    PopupPlace.Top -> placementTarget.top
    PopupPlace.Right -> hostSize.width - placementTarget.right
    PopupPlace.Bottom -> hostSize.height - placementTarget.bottom
  }.coerceAtLeast(0)
  // Left and Right popups need their width, Top and Bottom popups their height.
  fun needed(p: PopupPlace, size: IntSize) = if (horizontal(p)) size.width else size.height
  val opposite = when (place) {
    PopupPlace.Left -> PopupPlace.Right
    PopupPlace.Top -> PopupPlace.Bottom
    PopupPlace.Right -> PopupPlace.Left
    PopupPlace.Bottom -> PopupPlace.Top
  }
  val size = layoutThunk.size
  // Example: place Bottom, popup 200 high, 120 free below and 300 above, so Top. With 120 below
  // and 90 above neither fits, and Bottom is kept as the larger.
  val actual = when {
    room(place) >= needed(place, size) -> place
    room(opposite) >= needed(opposite, size) -> opposite
    room(place) >= room(opposite) -> place
    else -> opposite
  }
  // Laid out again only when the chosen side still lacks room: the axis toward the room is capped
  // by it, and the other axis by the full host size.
  val thunk = if (needed(actual, size) <= room(actual)) layoutThunk
  else layoutThunkBuilder(
    if (horizontal(actual)) Constraints(maxWidth = room(actual), maxHeight = hostSize.height)
    else Constraints(maxWidth = hostSize.width, maxHeight = room(actual))
  )
  // In RTL the popup's right edge lines up with the target's right edge; otherwise the left edges
  // line up.
  val start = if (direction == LayoutDirection.Rtl) placementTarget.right - thunk.width else placementTarget.left
  var origin = when (actual) {
    PopupPlace.Left -> IntOffset(placementTarget.left - thunk.width, placementTarget.top)
    PopupPlace.Top -> IntOffset(start, placementTarget.top - thunk.height)
    PopupPlace.Right -> IntOffset(placementTarget.right, placementTarget.top)
    PopupPlace.Bottom -> IntOffset(start, placementTarget.bottom)
  }
  // Without this the origin may fall outside the host, for example negative x when a Left popup is
  // wider than the room.
  if (keepFocusWithinHostBounds) {
    origin = IntOffset(
      origin.x.coerceIn(0, (hostSize.width - thunk.width).coerceAtLeast(0)),
      origin.y.coerceIn(0, (hostSize.height - thunk.height).coerceAtLeast(0)),
    )
  }
  // Reported before adjustPopupPlacement runs, so the caller learns the side even if the origin is
  // moved.
  popupPlace(actual)
  // The thunk returned may be the one laid out again, not layoutThunk.
  return adjustPopupPlacement(origin, actual) to thunk
}

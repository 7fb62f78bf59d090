/*
 * Opens submenus from pointer movement. A pointer-input loop moves a per-row hover state from
 * Inactive through Initializing to Active, recording recent cursor positions. An effect keyed on
 * hovering waits out the delay, then opens this row's submenu unless recent motion points towards
 * a submenu that is already open. All rows share activeSubmenuState, so opening one replaces
 * another. The popup is composed only while that state holds this row's index, and SubmenuPosition
 * decides where it goes.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import fleet.compose.foundation.contextActions
import elnovia.ElnoviaContext
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.Propagate
import elnovia.model.buildAction
import elnovia.ui.components.clickable
import elnovia.ui.components.list.ListItemOpts
import elnovia.ui.withModifier
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * A menu row ([cellContent]) that opens the submenu [openSubmenu] beside it (below it when
 * [dropdown]): after the pointer rests on it for [submenuDelayMs] (unless it is on its way to
 * another open submenu), or on a click. The submenu shows while [activeSubmenuState] names
 * [index]; a click outside it, or choosing one of its items, closes it.
 */
@Composable
fun submenuOnHoverCell(
  context: ElnoviaContext,
  index: Int,
  opts: ListItemOpts,
  enabled: Boolean,
  dropdown: Boolean,
  activeSubmenuState: MutableState<ActiveSubmenuState?>,
  submenuDelayMs: Long,
  cellContent: @Composable (ListItemOpts) -> Unit,
  openSubmenu: (@Composable () -> Unit)?,
) {
  // Per-row state. Active carries a deque of recent cursor positions paired with wall-clock
  // timestamps.
  val hover = remember { mutableStateOf<SubmenuHoverHelperState>(SubmenuHoverHelperState.Inactive) }
  val canOpen = enabled && openSubmenu != null
  // Initializing counts as hovered, so the delay starts on the first pointer event in the row,
  // before any position is recorded.
  val hovered = hover.value != SubmenuHoverHelperState.Inactive
  // Restarts whenever hovering or the ability to open changes, so leaving the row cancels a
  // pending open.
  LaunchedEffect(hovered, canOpen) {
    // Loops rather than firing once. If the pointer was heading to another submenu, it checks
    // again after the next delay. It stops once this row's submenu is active.
    while (hovered && canOpen && activeSubmenuState.value?.index != index) {
      delay(submenuDelayMs)
      // Still moving towards another open submenu (right, or down for a dropdown): wait more.
      val now = System.currentTimeMillis()
      // Only samples from the last delay window count. With a 300 ms delay, a sample taken 350 ms
      // ago is dropped.
      val recent = (hover.value as? SubmenuHoverHelperState.Active)?.latestCursorPositions
        ?.filter { now - it.second <= submenuDelayMs }.orEmpty()
      // Motion is the displacement from the oldest kept sample to the newest. For example, x 10 to
      // 40 and y 12 to 15 give dx 30 and dy 3. Fewer than two samples count as no motion.
      val dx = if (recent.size < 2) 0f else recent.last().first.x - recent.first().first.x
      val dy = if (recent.size < 2) 0f else recent.last().first.y - recent.first().first.y
      // Heading counts only while some submenu is open. In a side menu, dx 30 exceeding |3| means
      // rightward motion, so this row waits another delay. A dropdown needs downward dy to
      // dominate instead.
      val heading = activeSubmenuState.value != null && (if (dropdown) dy > abs(dx) else dx > abs(dy))
      if (!heading) activeSubmenuState.value = ActiveSubmenuState(index, false)
    }
  }
  // A click opens at once, skipping both the delay and the direction check.
  context.clickable(onClick = { _, _ -> if (canOpen) activeSubmenuState.value = ActiveSubmenuState(index, false) }) {
    withModifier(
      Modifier.pointerInput(Unit) {
        awaitPointerEventScope {
          while (true) {
            val event = awaitPointerEvent()
            val state = hover.value
            // Exit always resets to Inactive. Any other event from Inactive gives Initializing,
            // and the first Move from Initializing gives Active with an empty deque. Active then
            // stays until the next Exit.
            hover.value = when {
              event.type == PointerEventType.Exit -> SubmenuHoverHelperState.Inactive
              state is SubmenuHoverHelperState.Active -> state
              event.type == PointerEventType.Move && state == SubmenuHoverHelperState.Initializing ->
                SubmenuHoverHelperState.Active(ArrayDeque())
              else -> SubmenuHoverHelperState.Initializing
            }
            (hover.value as? SubmenuHoverHelperState.Active)?.latestCursorPositions?.run {
              // Stamped with the same clock the effect filters by, taking the first pointer
              // change's position.
              addLast(event.changes.first().position to System.currentTimeMillis())
              // Caps the history at 20 samples by dropping the oldest.
              if (size > 20) removeFirst()
            }
          }
        }
      }
    ) {
      cellContent(opts)
      // Setting the shared state to another index or to null removes this popup on the next
      // composition.
      if (openSubmenu != null && activeSubmenuState.value?.index == index) {
        val focusRequester = remember { FocusRequester() }
        // The dismiss handler clears the state only if it still names this row, so a late dismiss
        // cannot close a submenu another row has just opened.
        Popup(
          remember(dropdown) { SubmenuPosition(dropdown) },
          onDismissRequest = { if (activeSubmenuState.value?.index == index) activeSubmenuState.value = null },
          properties = PopupProperties(focusable = true),
        ) {
          // Choosing an item closes the submenu, and the trigger goes on to close the popups around it.
          val closeAction = remember(activeSubmenuState) {
            // Remembered per state object, so recompositions reuse one action instead of building
            // a new one.
            buildAction(ActionId("submenu.close"), "Close Submenu") {
              shortcut(CommonTrigger.ClosePopup)
              callback { activeSubmenuState.value = null; Propagate.CONTINUE }
            }
          }
          Box(Modifier.focusRequester(focusRequester).focusGroup().contextActions(closeAction)) { openSubmenu() }
          // Runs once when the popup enters composition and moves focus into the submenu. The
          // popup is made focusable so this request can take effect.
          LaunchedEffect(Unit) { focusRequester.requestFocus() }
        }
      }
    }
  }
}

/** Beside the row (on its left when there is no room on the right), or below it for a dropdown. */
private class SubmenuPosition(private val dropdown: Boolean) : PopupPositionProvider {
  /**
   * A side menu goes right when it fits, else left. For example, with the row's right edge at 300,
   * a popup 200 wide and a window 450 wide, 500 exceeds 450, so x = left − 200. Both coordinates
   * are then clamped into the window. The upper bound is floored at 0, so a popup larger than the
   * window sits at 0.
   */
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    val x = when {
      dropdown -> anchorBounds.left
      anchorBounds.right + popupContentSize.width <= windowSize.width -> anchorBounds.right
      else -> anchorBounds.left - popupContentSize.width
    }
    val y = if (dropdown) anchorBounds.bottom else anchorBounds.top
    return IntOffset(
      x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
      y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
    )
  }
}

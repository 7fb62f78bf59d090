package fleet.compose.theme.components.combobox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.nonFocusable
import fleet.compose.foundation.overrideContextActions
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.lens
import elnovia.model.ActionBuilder
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.Propagate
import elnovia.model.buildAction
import elnovia.ui.components.DropDownActionIds
import elnovia.ui.components.PopupFocusPolicy
import elnovia.ui.components.TextInput
import elnovia.ui.components.TextInputModel
import elnovia.ui.components.TextInputStyle
import elnovia.ui.components.list.AnyIndex
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.ListView
import elnovia.ui.components.list.confirmFocused
import elnovia.ui.core.boundary
import elnovia.ui.events.HandlerScope
import elnovia.ui.withModifier

/**
 * Renders the combo box field and its drop-down popup. It is invoked with a hasContent flag that
 * gates both automatic opening and popup focus.
 */
internal class BaseLargeComboBoxCellConsumer(
  private val visibility: StateCell<Boolean>,
  private val isTextChanged: MutableState<Boolean>,
  private val enabled: Boolean,
  private val dropDownListModel: ListModel<*>,
  private val modifier: Modifier,
  private val focusRequester: FocusRequester,
  private val comboBoxTextInput: TextInputModel,
  private val buttonMinSize: DpSize,
  private val textInputStyle: TextInputStyle,
  private val isFocusedState: MutableState<Boolean>,
) : @Composable (ElnoviaContext, State<Boolean>) -> Unit {

  @Composable override fun invoke(context: ElnoviaContext, hasContent: State<Boolean>) {
    context.boundary {
      // Set once the user closes the popup; reset whenever the focus state changes.
      var isUserHidePopupState by remember(isFocusedState.value) { mutableStateOf(false) }
      var isFocused by isFocusedState
      // Whether the list showed when the arrow was pressed. The press focuses the field, which opens
      // the list, so the arrow's click toggles this value rather than the one the press just set.
      val visibleAtPress = remember { mutableStateOf(false) }

      // The popup shows when the visibility cell is true, or after typing while content exists and
      // the user has not closed it. Writes still pass through to the cell.
      val isPopupVisible =
        lens(
          visibility,
          { visible ->
            visible || (hasContent.value && isTextChanged.value && isUserHidePopupState.not())
          },
          { _, newVisible ->
            if (newVisible.not()) {
              // Without this flag, the derived condition would reopen the popup right after the
              // user closes it, because the text stays marked as changed.
              isUserHidePopupState = true
            }
            newVisible
          },
        )

      val modifierWithHandler = Modifier
        // This modifier is to determine whether this is focused or not to enable or disable the
        // popup action.
        .onFocusChanged(
          onFocusChangedHandler(isFocusedState = isFocusedState)
        )

      val modifierWithActions: Modifier
      if (enabled) {
        modifierWithActions = modifierWithHandler.overrideContextActions(
          listOfNotNull(
            // While the list shows, Enter confirms its focused row; the field keeps the focus.
            if (read(isPopupVisible) && isFocusedState.value) {
              buildAction(ActionId("comboBox.confirm"), "Confirm Item", confirmFocusedAction(dropDownListModel))
            } else {
              null
            },
            if (read(isPopupVisible).not() && isFocusedState.value) {
              buildAction(DropDownActionIds.Activate.id, "Activate Popup", activatePopupAction(isPopupVisible))
            } else {
              null
            }
          )
        )
      } else {
        modifierWithActions = modifierWithHandler
      }

      withModifier(modifierWithActions) {
        // With no content the popup cannot take focus. Otherwise it closes when focus leaves it.
        ConstrainedPopupWithFlipAnchor(
            isVisible = isPopupVisible,
            preferredPlacement = ListViewPopupPreferredPlacement.Bottom,
            matchAnchorWidth = true,
            minBelowSpacePx = 0f,
            popupFocusPolicy = if (hasContent.value) PopupFocusPolicy.CloseOnUnfocus else PopupFocusPolicy.NonFocusable,
            modifier = Modifier
                .then(
                    if (hasContent.value) {
                        // This handler is installed only while the list has items. With an
                        // empty list, count - 1 would be -1 and the clamp range would be
                        // empty.
                        Modifier.onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown && (keyEvent.key == Key.DirectionUp || keyEvent.key == Key.DirectionDown)) {
                                keyEvent.awtEventOrNull?.consume()
                                // Keyboard focus goes back to the text input, since its
                                // modifier carries this requester, so further keys and typing
                                // still reach it.
                                focusRequester.requestFocus()
                                // Arrow keys move the list's focused index while typing stays
                                // in the input. A step past either end wraps: Up on the first
                                // item gives AnyIndex.Last and Down on the last gives
                                // AnyIndex.First. For example, with 5 items, Down at index 4
                                // clamps back to 4, which equals the old index, so it wraps to
                                // First.
                                // AnyIndex.Last, as Up on the first row leaves it, is the last row.
                                dropDownListModel.focusedIndexCell.update { it.coerceIn(0, dropDownListModel.count - 1) }
                                dropDownListModel.focusedIndexCell.update { index ->
                                    val new = clamp(index, 0, dropDownListModel.count - 1) {
                                        if (keyEvent.key == Key.DirectionUp) {
                                            it - 1
                                        } else {
                                            it + 1
                                        }
                                    }
                                    // An unchanged index after clamping means the step was
                                    // pushed back into 0..count-1, so the index was already at
                                    // the end in that direction.
                                    if (new == index) {
                                        if (keyEvent.key == Key.DirectionUp) {
                                           AnyIndex.Last
                                        } else {
                                           AnyIndex.First
                                        }
                                    } else {
                                        AnyIndex.Index(new)
                                    }
                                }
                                // Returning true marks Up/Down as handled. Every other key
                                // returns false and passes through to the text input.
                                true
                            } else {
                                false
                            }
                        }
                    } else Modifier
                )
                .onFocusChanged { focusState ->
                    val hasFocus = focusState.hasFocus
                    // The popup opens only when focus moves from outside into the field, not
                    // on every focus event. Closing the popup while the field keeps focus does
                    // not reopen it.
                    val firstEnter = !isFocused && hasFocus
                    isFocused = hasFocus
                    if (firstEnter) {
                        isPopupVisible.update { true }
                    }
                },
            inputModifier = Modifier
                .focusRequester(focusRequester)
                .then(modifier),
            popupContent = {
                if (hasContent.value) {
                    // With no items the popup renders nothing, so it never shows an empty list
                    // frame.
                    ListView(
                        model = dropDownListModel,
                        modifier = Modifier,
                    )
                }
            },
        ) {
            // The footer gap is 0 while the popup is open and 8 dp while it is closed.
            TextInput(
                model = comboBoxTextInput,
                style = textInputStyle,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (isPopupVisible.value) 0.dp else 8.dp),
                suffixBuilder = {
                    ComboBoxButton(
                        isActive = isPopupVisible.value,
                        enabled = enabled,
                        modifier = Modifier.nonFocusable()
                            .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { visibleAtPress.value = isPopupVisible.value },
                        onClick = {
                            focusRequester.requestFocus()
                            isPopupVisible.update { !visibleAtPress.value }
                        },
                        minSize = buttonMinSize,
                        color = theme[ThemeKeys.comboBoxButtonColor],
                    )
                },
            )
        }
      }
    }
  }
}

/** Keeps [isFocusedState] in step with whether the field or its popup holds focus. */
private fun onFocusChangedHandler(isFocusedState: MutableState<Boolean>): (FocusState) -> Unit =
  { isFocusedState.value = it.hasFocus }

/** The Activate Popup action (Enter or Space): opens the popup. */
private fun activatePopupAction(isPopupVisible: StateCell<Boolean>): ActionBuilder.() -> Unit = {
  shortcut(CommonTrigger.Activate)
  callback {
    isPopupVisible.update { true }
    stop()
  }
}

/** The Confirm action while the list shows: confirms the list's focused row, if there is one. */
private fun confirmFocusedAction(model: ListModel<*>): ActionBuilder.() -> Unit = {
  shortcut(CommonTrigger.Confirm)
  callback { invocation ->
    if (model.confirmFocused(HandlerScope(invocation.context.focusNode, invocation.context.initiator))) stop() else Propagate.CONTINUE
  }
}

/** [step] applied to [value], then kept within [min]..[max]. */
private inline fun clamp(value: Int, min: Int, max: Int, step: (Int) -> Int): Int = step(value).coerceIn(min, max)

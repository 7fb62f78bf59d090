package fleet.compose.theme.components.combobox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.DpSize
import fleet.compose.foundation.overrideContextActions
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.lens
import elnovia.model.buildAction
import elnovia.ui.components.DropDownActionIds
import elnovia.ui.components.PopupConstraints
import elnovia.ui.components.PopupFocusPolicy
import elnovia.ui.components.TextInputModel
import elnovia.ui.components.TextInputStyle
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.withCloseablePopup
import elnovia.ui.core.boundary
import elnovia.ui.withModifier

/**
 * Renders the combo box field and its drop-down popup. It is invoked with a hasContent flag that
 * gates both automatic opening and popup focus.
 */
internal class BaseLargeComboBoxCellConsumer(
  private val visibility: StateCell<Boolean>,
  private val isTextChanged: MutableState<Boolean>,
  private val enabled: Boolean,
  private val dropDownListModel: ListModel,
  private val modifier: Modifier,
  private val focusRequester: FocusRequester,
  private val comboBoxTextInput: TextInputModel,
  private val buttonMinSize: DpSize,
  private val textInputStyle: TextInputStyle,
  private val isFocusedState: MutableState<Boolean>,
) : (ElnoviaContext, State<Boolean>) -> Unit {

  override fun invoke(context: ElnoviaContext, hasContent: State<Boolean>) {
    context.boundary {
      // Set once the user closes the popup; reset whenever the focus state changes.
      var isUserHidePopupState by remember(isFocusedState.value) { mutableStateOf(false) }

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
        withCloseablePopup(
          visibility = isPopupVisible,
          provideContent = dropDownListContent(dropDownListModel),
          popupFocusPolicy = if (hasContent.value) PopupFocusPolicy.CloseOnUnfocus else PopupFocusPolicy.NonFocusable,
          popupPositionConstraints = PopupConstraints.AtLeastParentWidth,
          content = popupContent(
            modifier = modifier,
            focusRequester = focusRequester,
            comboBoxTextInput = comboBoxTextInput,
            enabled = enabled,
            buttonMinSize = buttonMinSize,
            isPopupVisible = isPopupVisible,
            textInputStyle = textInputStyle,
          ),
        )
      }
    }
  }
}

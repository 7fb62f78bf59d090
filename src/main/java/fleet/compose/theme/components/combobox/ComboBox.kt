/*
 * Builds combo box composables that pair a text input with a drop-down list filtered by the
 * input's text. ComboBox and LargeComboBox each choose a text input style (normal or error) and
 * delegate to BaseLargeComboBox, which differ only in style and button size. BaseLargeComboBox
 * wraps the caller's text and list models: typing sets a shared "text changed" flag, and
 * confirming an item hides the popup, clears that flag and then calls the caller's confirm
 * handler. ComboBoxButton draws the toggle icon, and every style variant is derived from
 * largeComboBoxInputStyle.
 */
package fleet.compose.theme.components.combobox

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.state
import elnovia.ui.components.TextInputModel
import elnovia.ui.components.TextInputStateColors
import elnovia.ui.components.TextInputStyle
import elnovia.ui.components.defaultTextInputStyle
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.ListViewLayoutStrategy
import elnovia.ui.components.list.SpeedSearchOptions
import elnovia.ui.core.boundary

/**
 * Regular-size variant. It passes ComboBoxButtons.minSize explicitly, overriding
 * BaseLargeComboBox's default of largeMinSize. The default isPopupVisible is a fresh cell starting
 * at false; passing a cell instead lets the caller open, close or observe the popup.
 */
@Composable
fun <T> ElnoviaContext.ComboBox(
    textInputModel: TextInputModel,
    listModel: ListModel<T>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    isPopupVisible: StateCell<Boolean> = state { false },
) {
    BaseLargeComboBox(
        textInputModel = textInputModel,
        listModel = listModel,
        enabled = enabled,
        visibility = isPopupVisible,
        textInputStyle = if (hasErrors) errorComboBoxInputStyle() else comboBoxInputStyle(),
        buttonMinSize = ComboBoxButtons.minSize,
        modifier = modifier,
    )
}

/**
 * Large variant. It leaves buttonMinSize unset, so BaseLargeComboBox's default
 * ComboBoxButtons.largeMinSize applies.
 */
@Composable
fun <T> ElnoviaContext.LargeComboBox(
    textInputModel: TextInputModel,
    listModel: ListModel<T>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    isPopupVisible: StateCell<Boolean> = state { false },
) {
    val textInputStyle = if (hasErrors) errorLargeComboBoxInputStyle() else largeComboBoxInputStyle()
    BaseLargeComboBox(
        textInputModel = textInputModel,
        listModel = listModel,
        enabled = enabled,
        visibility = isPopupVisible,
        textInputStyle = textInputStyle,
        modifier = modifier,
    )
}

/**
 * Wraps both caller models so that they share the isTextChanged flag and the popup visibility
 * cell, then passes everything to BaseLargeComboBoxCellConsumer together with whether the list has
 * any items.
 */
@Composable
private fun <T> ElnoviaContext.BaseLargeComboBox(
    textInputModel: TextInputModel,
    listModel: ListModel<T>,
    enabled: Boolean,
    visibility: StateCell<Boolean>,
    textInputStyle: TextInputStyle,
    buttonMinSize: DpSize = ComboBoxButtons.largeMinSize,
    modifier: Modifier = Modifier,
) {
    boundary {
        val focusRequester = remember { FocusRequester() }
        // The whole MutableState is passed down to the consumer so that it can write focus
        // changes. The delegated read below makes this composable depend on focus, which is what
        // re-keys isTextChanged.
        val isFocusedState = remember { mutableStateOf(false) }
        val isFocused by isFocusedState
        // Recreated (reset to false) whenever the focus state changes
        val isTextChanged = remember(isFocused) { mutableStateOf(false) }
        // The caller's handler is captured before copying, so the wrapper delegates to it. The
        // wrapper sets the flag before the call, so the handler already sees isTextChanged as
        // true.
        val comboBoxTextOnInput = textInputModel.onInput
        val comboBoxTextInputModel = textInputModel.copy(
            onInput = { text ->
                isTextChanged.value = true
                ComboBoxTextInputHandler(comboBoxTextOnInput, isTextChanged)(this, text)
            },
        )
        // The caller's confirm handler is captured so that the wrapping onConfirm below can run
        // its own steps first and then delegate.
        val listOnConfirm = listModel.onConfirm
        // filterStateCell is the wrapped input's state, so text typed in the combo box field
        // drives the list's speed search; hideSearchField keeps the list from showing a second
        // search box.
        val dropDownListModel = listModel.copy(
            options = listModel.options.copy(
                speedSearchOptions = SpeedSearchOptions.Custom(
                    filter = state { false },
                    filterStateCell = comboBoxTextInputModel.state,
                    hideSearchField = true,
                ),
                layoutStrategy = ListViewLayoutStrategy.EagerHeightKeyApproximation(true),
                contentPadding = PaddingValues(vertical = 4.dp),
                // A click on an item confirms it, as in other drop-down lists.
                confirmOnClick = true,
            ),
            onConfirm = { item ->
                visibility.update { false }
                // Typing no longer holds the popup open once an item is confirmed.
                isTextChanged.value = false
                listOnConfirm(this, item)
            },
        )
        // Yields true only when the wrapped list has at least one item; for example, a count of 0
        // gives false.
        val hasContentCell = rememberCell { dropDownListModel.count > 0 }
        // CellConsumer supplies the cell's current value. rememberUpdatedState gives the consumer
        // a State that always holds the latest hasContent value.
        CellConsumer(cell = hasContentCell) { hasContent ->
            BaseLargeComboBoxCellConsumer(visibility, isTextChanged, enabled, dropDownListModel, modifier, focusRequester, comboBoxTextInputModel, buttonMinSize, textInputStyle, isFocusedState)(this, rememberUpdatedState(hasContent))
        }
    }
}

/**
 * Ghost-styled button. Its height and minimum width come from minSize and its horizontal gap is
 * zeroed, so at least one dimension matches the combo box button size. The icon shown depends on
 * isActive.
 */
@Composable
internal fun ElnoviaContext.ComboBoxButton(
    isActive: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color,
    minSize: DpSize = ComboBoxButtons.largeMinSize,
    onClick: ClosureContext.() -> Unit,
) {
    boundary {
        // Only decorations are overridden; every other field of the ghost style is kept.
        val style = ghostButtonStyle()
        Button(
            onClick = onClick,
            modifier = modifier,
            style = style.copy(
                decorations = ghostButtonStyle().decorations.copy(
                    height = minSize.height,
                    minWidth = minSize.width,
                    minHorizontalGap = 0.dp,
                ),
            ),
            enabled = enabled,
        ) {
            // Cached per button size and tint. The box size matches the button's minimum size, so the icon
            // fills the button.
            val iconDecorations = remember(minSize, color) {
                standardCompactIconDecorations.copy(
                    tintColor = color,
                    boxSize = minSize,
                    background = null,
                )
            }
            // isActive true shows Arrow_expand and false shows Arrow_collapse; both icons share
            // the same cached decorations.
            if (isActive) {
                MinimalIcon(
                    res = Res.drawable.Arrow_expand,
                    decorations = iconDecorations,
                )
            } else {
                MinimalIcon(
                    res = Res.drawable.Arrow_collapse,
                    decorations = iconDecorations,
                )
            }
        }
    }
}

/**
 * Base of every combo box style. It starts from the default text input style and swaps in combobox
 * theme colours for each state. The focused state keeps the default background and text but uses
 * the focus border. Corners are 4 dp, padding is 6 dp on the start side only, and the icon spacer
 * is on.
 */
@Composable
private fun ElnoviaContext.largeComboBoxInputStyle(): TextInputStyle {
    val defaultStyle = defaultTextInputStyle()
    return defaultStyle
        .copy(
            minWidth = 68.dp,
            maxImageWidth = 28.dp,
            colors = defaultStyle.colors.copy(
                default = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxBorderDefault],
                    background = theme[ThemeKeys.comboboxBackgroundDefault],
                    text = theme[ThemeKeys.comboboxTextDefault],
                    hint = theme[ThemeKeys.inputFieldHintDefault],
                ),
                hovered = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxBorderHovered],
                    background = theme[ThemeKeys.comboboxBackgroundHovered],
                    text = theme[ThemeKeys.comboboxTextHovered],
                    hint = theme[ThemeKeys.inputFieldHintHovered],
                ),
                focused = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxFocusBorderDefault],
                    background = theme[ThemeKeys.comboboxBackgroundDefault],
                    text = theme[ThemeKeys.comboboxTextDefault],
                    hint = theme[ThemeKeys.inputFieldHintDefault],
                ),
                disabled = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxBorderDisabled],
                    background = theme[ThemeKeys.comboboxBackgroundDisabled],
                    text = theme[ThemeKeys.comboboxTextDisabled],
                    hint = theme[ThemeKeys.inputFieldHintDisabled],
                ),
                focusRing = theme[ThemeKeys.comboboxFocusOutlineDefault],
            ),
            shape = RoundedCornerShape(4.dp),
            padding = PaddingValues(start = 6.dp),
            showIconSpacer = true,
        )
}

/**
 * Derived from the large style, keeping its colours and shape but shrinking minWidth from 68 to
 * 60 dp and maxImageWidth from 28 to 24 dp.
 */
@Composable
private fun ElnoviaContext.comboBoxInputStyle(): TextInputStyle {
    val largeStyle = largeComboBoxInputStyle()
    return largeStyle
        .copy(
            minWidth = 60.dp,
            maxImageWidth = 24.dp,
        )
}

/**
 * Only colours are replaced, so the 68 dp minWidth, 28 dp image width, shape and padding come from
 * the large style. The default, hovered and focused states get error borders and error hints. The
 * disabled state is the same as the normal style, and the focus ring uses the error outline.
 */
@Composable
private fun ElnoviaContext.errorLargeComboBoxInputStyle(): TextInputStyle {
    val largeStyle = largeComboBoxInputStyle()
    return largeStyle
        .copy(
            colors = largeStyle.colors.copy(
                default = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxBorderError],
                    background = theme[ThemeKeys.comboboxBackgroundDefault],
                    text = theme[ThemeKeys.comboboxTextDefault],
                    hint = theme[ThemeKeys.inputFieldHintError],
                ),
                hovered = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxBorderError],
                    background = theme[ThemeKeys.comboboxBackgroundDefault],
                    text = theme[ThemeKeys.comboboxTextDefault],
                    hint = theme[ThemeKeys.inputFieldHintError],
                ),
                focused = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxFocusBorderError],
                    background = theme[ThemeKeys.comboboxBackgroundDefault],
                    text = theme[ThemeKeys.comboboxTextDefault],
                    hint = theme[ThemeKeys.inputFieldHintError],
                ),
                disabled = TextInputStateColors(
                    border = theme[ThemeKeys.comboboxBorderDisabled],
                    background = theme[ThemeKeys.comboboxBackgroundDisabled],
                    text = theme[ThemeKeys.comboboxTextDisabled],
                    hint = theme[ThemeKeys.inputFieldHintDisabled],
                ),
                focusRing = theme[ThemeKeys.comboboxFocusOutlineError],
            ),
        )
}

@Composable
private fun ElnoviaContext.errorComboBoxInputStyle(): TextInputStyle {
    // Built from the error large style rather than the regular style, so it carries the error
    // colours. It then applies the same 60 dp and 24 dp sizes as comboBoxInputStyle, giving the
    // regular layout in error colours.
    val largeStyle = errorLargeComboBoxInputStyle()
    return largeStyle
        .copy(
            minWidth = 60.dp,
            maxImageWidth = 24.dp,
        )
}

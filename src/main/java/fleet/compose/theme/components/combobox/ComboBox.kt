package fleet.compose.theme.components.combobox

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import java.awt.event.KeyEvent

import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.state
import elnovia.ui.components.TextInput
import elnovia.ui.components.TextInputModel
import elnovia.ui.components.TextInputStateColors
import elnovia.ui.components.TextInputStyle
import elnovia.ui.components.defaultTextInputStyle
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.ListView
import elnovia.ui.components.list.ListViewLayoutStrategy
import elnovia.ui.components.list.SpeedSearchOptions
import elnovia.ui.core.boundary

/**
 * Standard-height combo box. When hasErrors is true it switches to the error colour set.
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
    // This is the compact variant: it passes the smaller button size, while the large variant
    // keeps the default largeMinSize.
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
 * Taller combo box with the large input style and large button.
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
    // buttonMinSize is left at its default, ComboBoxButtons.largeMinSize.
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
 * Shared by both public variants. They differ only in input style and button size; the popup,
 * filtering and keyboard handling are the same.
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
        var isFocused by remember { mutableStateOf(false) }
        // Recreated (reset to false) whenever the focus state changes
        val isTextChanged = remember(isFocused) { mutableStateOf(false) }
        // The caller's onInput is captured before the copy, so the wrapper marks the text as
        // changed and then forwards the event to the original handler.
        val comboBoxTextOnInput = textInputModel.onInput
        val comboBoxTextInputModel = textInputModel.copy(
            state = textInputModel.state,
            onInput = { event ->
                isTextChanged.value = true
                comboBoxTextOnInput(this, event)
            },
        )
        // The caller's onConfirm is captured first, so the wrapper below can close the popup and
        // then delegate to it.
        val listOnConfirm = listModel.onConfirm
        // The list's speed-search filter reads the text input's own state cell, so typing filters
        // the list. The separate search field is hidden because the input already plays that role.
        val dropDownListModel = listModel.copy(
            options = listModel.options.copy(
                speedSearchOptions = SpeedSearchOptions.Custom(
                    filter = state { false },
                    filterStateCell = comboBoxTextInputModel.state,
                    hideSearchField = true,
                ),
                layoutOptions = ListViewLayoutStrategy.EagerHeightKeyApproximation(true),
                contentPadding = PaddingValues(vertical = 4.dp),
            ),
            onConfirm = { item ->
                cell(visibility) modify { false }
                listOnConfirm(this, item)
            },
        )
        // Derived from the item count. It decides whether the key handler and the popup list exist
        // at all.
        val hasContentCell = rememberCell { dropDownListModel.count > 0 }
        CellConsumer(cell = hasContentCell) { hasContent ->
            ConstrainedPopupWithFlipAnchor(
                isVisible = visibility,
                preferredPlacement = ListViewPopupPreferredPlacement.Bottom,
                matchAnchorWidth = true,
                minBelowSpacePx = 0f,
                modifier = Modifier
                    .then(
                        if (hasContent) {
                            // This handler is installed only while the list has items. With an
                            // empty list, count - 1 would be -1 and the clamp range would be
                            // empty.
                            Modifier.onKeyEvent { keyEvent ->
                                if (keyEvent.key == Key.DirectionUp || keyEvent.key == Key.DirectionDown) {
                                    (keyEvent.nativeKeyEvent as KeyEvent).consume()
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
                                    cell(dropDownListModel.focusedIndexCell) modify { index ->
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
                    .onFocusChanged { fs ->
                        val h1 = fs.hasFocus
                        // The popup opens only when focus moves from outside into the field, not
                        // on every focus event. Closing the popup while the field keeps focus does
                        // not reopen it.
                        val firstEnter = !isFocused && h1
                        isFocused = h1
                        if (firstEnter) {
                            cell(visibility) modify { true }
                        }
                    },
                inputModifier = Modifier
                    .focusRequester(focusRequester)
                    .then(modifier),
                popupContent = {
                    if (hasContent) {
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
                    model = comboBoxTextInputModel,
                    style = textInputStyle,
                    enabled = enabled,
                    modifier = Modifier
                        .fillMaxWidth(),
                    footerBottomDistance = if (visibility.v.v) 0.dp else 8.dp,
                    trailingAccessory = {
                        ComboBoxButton(
                            isActive = visibility.v.v,
                            enabled = enabled,
                            modifier = Modifier,
                            onClick = {
                                comboBoxTextInputModel.focusRequester.requestFocus()
                                cell(visibility) modify { !it }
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

@Composable
private fun ElnoviaContext.ComboBoxButton(
    isActive: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color,
    minSize: DpSize = ComboBoxButtons.largeMinSize,
    onClick: ClosureContext.() -> Unit,
) {
    boundary {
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
            // Cached per button size. The box size matches the button's minimum size, so the icon
            // fills the button.
            val iconDecorations = remember(minSize) {
                standardCompactIconDecorations.copy(
                    tintColor = color,
                    boxSize = minSize,
                    background = null,
                )
            }
            // The icon follows popup visibility, and clicking the button toggles that same cell.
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

@Composable
private fun ElnoviaContext.largeComboBoxInputStyle(): TextInputStyle {
    val largeStyle = defaultTextInputStyle()
    return largeStyle
        .copy(
            minHeight = 68.dp,
            maxImageWidth = 28.dp,
            colors = largeStyle.colors.copy(
                default = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxBorderDefault],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundDefault],
                    textColor = theme[ThemeKeys.comboboxTextDefault],
                    hintTextColor = theme[ThemeKeys.inputFieldHintDefault],
                ),
                hovered = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxBorderHovered],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundHovered],
                    textColor = theme[ThemeKeys.comboboxTextHovered],
                    hintTextColor = theme[ThemeKeys.inputFieldHintHovered],
                ),
                focused = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxFocusBorderDefault],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundDefault],
                    textColor = theme[ThemeKeys.comboboxTextDefault],
                    hintTextColor = theme[ThemeKeys.inputFieldHintDefault],
                ),
                disabled = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxBorderDisabled],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundDisabled],
                    textColor = theme[ThemeKeys.comboboxTextDisabled],
                    hintTextColor = theme[ThemeKeys.inputFieldHintDisabled],
                ),
                focusOutlineColor = theme[ThemeKeys.comboboxFocusOutlineDefault],
            ),
            containerShape = RoundedCornerShape(4.dp),
            contentPadding = PaddingValues(start = 6.dp),
            showIconSpacer = true,
        )
}

/**
 * Derived from the large style, keeping its colours and shape but shrinking minHeight from 68 to
 * 60 dp and maxImageWidth from 28 to 24 dp.
 */
@Composable
private fun ElnoviaContext.comboBoxInputStyle(): TextInputStyle {
    val largeStyle = largeComboBoxInputStyle()
    return largeStyle
        .copy(
            minHeight = 60.dp,
            maxImageWidth = 24.dp,
        )
}

/**
 * The error variant changes the default, hovered and focused states to error borders and hints and
 * uses the error focus outline. Disabled colours match the normal style.
 */
@Composable
private fun ElnoviaContext.errorLargeComboBoxInputStyle(): TextInputStyle {
    val largeStyle = largeComboBoxInputStyle()
    return largeStyle
        .copy(
            colors = largeStyle.colors.copy(
                default = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxBorderError],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundDefault],
                    textColor = theme[ThemeKeys.comboboxTextDefault],
                    hintTextColor = theme[ThemeKeys.inputFieldHintError],
                ),
                hovered = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxBorderError],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundDefault],
                    textColor = theme[ThemeKeys.comboboxTextDefault],
                    hintTextColor = theme[ThemeKeys.inputFieldHintError],
                ),
                focused = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxFocusBorderError],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundDefault],
                    textColor = theme[ThemeKeys.comboboxTextDefault],
                    hintTextColor = theme[ThemeKeys.inputFieldHintError],
                ),
                disabled = TextInputStateColors(
                    borderColor = theme[ThemeKeys.comboboxBorderDisabled],
                    backgroundColor = theme[ThemeKeys.comboboxBackgroundDisabled],
                    textColor = theme[ThemeKeys.comboboxTextDisabled],
                    hintTextColor = theme[ThemeKeys.inputFieldHintDisabled],
                ),
                focusOutlineColor = theme[ThemeKeys.comboboxFocusOutlineError],
            ),
        )
}

/**
 * Same size reduction as comboBoxInputStyle (68 to 60 dp, 28 to 24 dp), applied on top of the
 * large error colours.
 */
@Composable
private fun ElnoviaContext.errorComboBoxInputStyle(): TextInputStyle {
    val largeStyle = errorLargeComboBoxInputStyle()
    return largeStyle
        .copy(
            minHeight = 60.dp,
            maxImageWidth = 24.dp,
        )
}

/*
 * Builds dropdown selectors on top of popupButton: a chain of overloads turns string lists,
 * StateCell-backed selections or a presentation function into calls to the one generic Dropdown,
 * which pairs a popup builder with a styled button. The StateCell overloads read the cell during
 * composition and pass a handler that writes the picked item back with update, so the cell is the
 * source of the shown selection. The button style comes from getDropdownStyle unless the caller
 * passes one, and DropdownView fixes the popup below the button and at least as wide as it. The
 * color and decoration helpers read theme keys and layer copies over a shared default.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.compose.theme.Analytics
import fleet.compose.theme.DefaultPopupModifier
import fleet.compose.theme.theme
import fleet.compose.theme.components.ButtonColors
import fleet.compose.theme.components.ButtonDecorations
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.Colors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys

import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.StateCell
import elnovia.state
import elnovia.ui.withModifier
import elnovia.ui.components.list.ListItemOpts
import elnovia.ui.components.list.defaultListCell
import elnovia.ui.components.list.defaultListCellHeight
import elnovia.ui.core.boundary
import elnovia.ui.events.HandlerScope

/**
 * String convenience for a StateCell selection. It passes size by name so that hasErrors keeps its
 * default of false.
 */
@Composable
fun ElnoviaContext.SimpleDropdown(
    items: List<String>,
    selectedItemState: StateCell<String>,
    enabled: Boolean = true,
    size: DropdownSize = DropdownSize.DEFAULT,
) {
    // The trailing lambda binds to presentationFn, so this resolves to the generic StateCell
    // overload with T = String, with the string shown as is.
    SimpleDropdown(items, selectedItemState, enabled, size = size) { it }
}

@Composable
fun ElnoviaContext.SimpleDropdown(
    items: List<String>,
    selectedItemState: StateCell<String>,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
) {
    SimpleDropdown(items, selectedItemState, enabled, hasErrors, size) { it }
}

@Composable
fun <T> ElnoviaContext.SimpleDropdown(
    items: List<T>,
    selectedItemState: StateCell<T>,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
    presentationFn: (T) -> String,
) {
    // The value is read here and passed down as a plain item, and the handler replaces the cell's
    // value with update, so a pick shows up when the cell is read again.
    val selectedItem = read(selectedItemState)
    SimpleDropdown(items, selectedItem, enabled = enabled, hasErrors = hasErrors, size = size, presentationFn = presentationFn) { newValue ->
        selectedItemState.update { newValue }
    }
}

@Composable
fun <T> ElnoviaContext.SimpleDropdown(
    items: List<T>,
    selectedItem: T,
    presentationFn: (T) -> String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
    onSelect: HandlerScope.(T) -> Unit,
) {
    // isSimpleDropdown = true selects the transparent simpleDropdownStyle and the hand cursor when
    // enabled. weight(1f, fill = false) lets the label shrink within the button row without
    // forcing it to take all the remaining width.
    Dropdown(
        items,
        selectedItem,
        modifier = modifier,
        enabled = enabled,
        hasErrors = hasErrors,
        size = size,
        selectedItemFn = { colors ->
            val text = selectedItem?.let { presentationFn(it) } ?: "<not_selected>" //we use selectedItem==null to display placeholder
            UiText(
                text,
                color = colors.foreground,
                modifier = Modifier.weight(1f, fill = false),
            )
        },
        isSimpleDropdown = true,
        onSelect = onSelect,
        renderFn = { item, opts ->
            defaultListCell(
                itemText = presentationFn(item),
                opts = opts,
                trailingContent = {},
                modifier = Modifier.height(defaultListCellHeight)
            )
        }
    )
}

/**
 * Plain-value string form: the caller keeps the selection and gets each pick through onSelect.
 */
@Composable
fun ElnoviaContext.Dropdown(
    items: List<String>,
    selectedItem: String,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
    onSelect: HandlerScope.(String) -> Unit
) {
    // The positional { it } fills presentationFn of the generic value overload.
    Dropdown(items, selectedItem, { it }, enabled = enabled, hasErrors = hasErrors, size = size, onSelect = onSelect)
}

@Composable
fun ElnoviaContext.Dropdown(
    items: List<String>,
    selectedItemState: StateCell<String>,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
) {
    // The trailing lambda is the presentationFn of the generic StateCell overload below.
    Dropdown(items, selectedItemState, enabled, hasErrors, size) { it }
}

@Composable
fun <T> ElnoviaContext.Dropdown(
    items: List<T>,
    selectedItemState: StateCell<T>,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
    presentationFn: (T) -> String,
) {
    // The same read-then-update wiring as the StateCell SimpleDropdown, but it ends in the framed,
    // non-simple style.
    val selectedItem = read(selectedItemState)
    Dropdown(items, selectedItem, enabled = enabled, hasErrors = hasErrors, size = size, presentationFn = presentationFn) { newValue ->
        selectedItemState.update { newValue }
    }
}

/**
 * Generic value form with a framed look. Its label and list cells both go through presentationFn,
 * and a non-null buttonStyle replaces the computed style completely.
 */
@Composable
fun <T> ElnoviaContext.Dropdown(
    items: List<T>,
    selectedItem: T,
    presentationFn: (T) -> String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
    buttonStyle: ButtonStyle? = null,
    onSelect: HandlerScope.(T) -> Unit,
) {
    Dropdown(
        items,
        selectedItem,
        modifier = modifier,
        enabled = enabled,
        hasErrors = hasErrors,
        size = size,
        buttonStyle = buttonStyle ,
        selectedItemFn = { colors ->
            val text = selectedItem?.let { presentationFn(it) } ?: "<not_selected>" //we use selectedItem==null to display placeholder
            UiText(
                text,
                color = colors.foreground,
                modifier = Modifier.weight(1f, fill = false),
            )
        },
        onSelect = onSelect,
        renderFn = { item, opts ->
            defaultListCell(
                itemText = presentationFn(item),
                opts = opts,
                trailingContent = {},
                modifier = Modifier.height(defaultListCellHeight),
            )
        }
    )
}

/**
 * Core overload that every non-deprecated path reaches. heightKeyFn defaults to a constant Unit
 * key and selectableFn to true, so by default every item is selectable, and both are handed to
 * DropdownPopup unchanged.
 */
@Composable
fun <T> ElnoviaContext.Dropdown(
    items: List<T>,
    selectedItem: T,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
    buttonStyle: ButtonStyle? = null,
    isSimpleDropdown: Boolean = false,
    onSelect: HandlerScope.(T) -> Unit,
    heightKeyFn: ReadScope.(T) -> Any = { Unit },
    selectableFn: ReadScope.(T) -> Boolean = { true },
    selectedItemFn: @Composable RowScope.(Colors) -> Unit,
    renderFn: @Composable ElnoviaContext.(T, ListItemOpts) -> Unit,
) {
    // A given buttonStyle wins, and then hasErrors, size and isSimpleDropdown have no effect on
    // looks. With null, hasErrors = true, size = LARGE and a non-simple dropdown, the result is
    // error colors with large decorations, 28dp high.
    val dynamicButtonStyle = buttonStyle ?: getDropdownStyle(hasErrors, size, isSimpleDropdown)

    // The hand cursor shows only for an enabled simple dropdown. overrideDescendants = true keeps
    // child elements from setting their own hover icon inside this area.
    withModifier(
        modifier.pointerHoverIcon(
            if (isSimpleDropdown && enabled) PointerIcon.Hand else PointerIcon.Default,
            overrideDescendants = true
        )
    ) {
        boundary {
            // The builder captures this composition's items, selectedItem and callbacks, so the
            // popup it builds works on those values.
            val popupBuilder: PopupBuilder = {
                DropdownPopup(
                    items = items,
                    selectedItem = selectedItem,
                    heightKeyFn = heightKeyFn,
                    selectableFn = selectableFn,
                    onSelect = onSelect,
                    renderFn = renderFn
                )
            }
            // No popupShownState is passed, so DropdownView makes its own from state { false },
            // and callers of this path can't open or close the popup themselves.
            DropdownView(
                enabled = enabled,
                popupBuilder = popupBuilder,
                buttonStyle = dynamicButtonStyle,
            ) { colors ->
                selectedItemFn(colors)
            }
        }
    }
}


/**
 * Lower-level form where the caller supplies the popup content and can pass its own
 * popupShownState to drive or watch visibility. The label is fixed text with no presentation
 * function.
 */
@Deprecated(message = "Use the higher-level layer without custom popupBuilder instead")
@Composable
fun ElnoviaContext.Dropdown(
    selectedText: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasErrors: Boolean = false,
    size: DropdownSize = DropdownSize.DEFAULT,
    isSimpleDropdown: Boolean = false,
    popupShownState: StateCell<Boolean> = state { false },
    popupBuilder: PopupBuilder
) {
    // Unlike the core overload, this form accepts no buttonStyle override.
    val style = getDropdownStyle(hasErrors, size, isSimpleDropdown)
    DropdownView(
        modifier,
        enabled,
        popupShownState = popupShownState,
        popupBuilder = popupBuilder,
        buttonStyle = style
    ) { colors ->
        UiText(selectedText, color = colors.foreground, modifier = Modifier.weight(1f, fill = false))
    }
}

/**
 * isSimpleDropdown takes precedence: a simple dropdown with hasErrors = true or size LARGE still
 * gets simpleDropdownStyle, so those flags only change the framed style.
 */
@Composable
private fun ElnoviaContext.getDropdownStyle(
    hasErrors: Boolean,
    size: DropdownSize,
    isSimpleDropdown: Boolean
): ButtonStyle {
    return if (isSimpleDropdown) simpleDropdownStyle() else ButtonStyle(
        colors = if (hasErrors) errorDropdownColors() else defaultDropdownColors(),
        decorations = if (size == DropdownSize.LARGE) largeDropdownDecorations() else defaultDropdownDecorations()
    )
}

/**
 * Wraps popupButton with fixed settings: the popup sits at the bottom, is at least the parent's
 * width, and is tagged as a DropDownList component for analytics. The button content gets only the
 * colors, and popupButton's second content argument is ignored.
 */
@Composable
internal fun ElnoviaContext.DropdownView(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    popupShownState: StateCell<Boolean> = state { false },
    popupBuilder: PopupBuilder,
    buttonStyle: ButtonStyle,
    selectedRenderFn: @Composable RowScope.(Colors) -> Unit
) {
    boundary {
        popupButton(
            popupBuilder = popupBuilder,
            modifier = modifier,
            popupPosition = PopupPosition(
                placement = PopupPlace.Bottom,
            ),
            popupConstraints = PopupConstraints.AtLeastParentWidth,
            buttonStyle = buttonStyle,
            enabled = enabled,
            shown = popupShownState,
            analyticsMetadata = Analytics.Metadata(
                Analytics.ComponentType.DropDownList, null
            ),
        ) { colors, _ ->
            selectedRenderFn(colors)
        }
    }
}

/**
 * The pressed slots reuse the hovered keys, the foreground slots come from the dropdown border
 * keys, and the indicator uses the same hint key in every state, disabled included.
 */
@Composable
fun ElnoviaContext.defaultDropdownColors() = ButtonColors(
    backgroundDefault = theme[ThemeKeys.dropdownBackgroundDefault],
    backgroundHovered = theme[ThemeKeys.dropdownBackgroundHovered],
    backgroundPressed = theme[ThemeKeys.dropdownBackgroundHovered],

    iconColorDefault = theme[ThemeKeys.dropdownTextDefault],
    iconColorHovered = theme[ThemeKeys.dropdownTextHovered],
    iconColorPressed = theme[ThemeKeys.dropdownTextHovered],

    indicatorColorDefault = theme[ThemeKeys.secondaryButtonTextHint],
    indicatorColorHovered = theme[ThemeKeys.secondaryButtonTextHint],
    indicatorColorPressed = theme[ThemeKeys.secondaryButtonTextHint],

    foregroundDefault = theme[ThemeKeys.dropdownBorderDefault],
    foregroundHovered = theme[ThemeKeys.dropdownBorderHovered],
    foregroundPressed = theme[ThemeKeys.dropdownBorderHovered],

    disabledBackground = theme[ThemeKeys.dropdownBackgroundDisabled],
    disabledContent = theme[ThemeKeys.secondaryButtonTextDisabled],
    disabledSeparator = theme[ThemeKeys.secondaryButtonTextDisabled],
    disabledForeground = theme[ThemeKeys.dropdownBorderDisabled],
    disabledIndicator = theme[ThemeKeys.secondaryButtonTextHint],

    focusFrame = theme[ThemeKeys.dropdownFocusBorderDefault],
    focusFrameOutline = theme[ThemeKeys.dropdownFocusOutlineDefault],

    separatorDefault = theme[ThemeKeys.secondaryButtonSeparatorDefault],
    separatorDisabled = theme[ThemeKeys.secondaryButtonSeparatorDisabled],
)

/**
 * Only the default background and icon colors switch to error keys, so hover and press keep the
 * normal backgrounds. Foreground and focus keys switch to error values in every state, so the
 * error border stays while hovered or pressed.
 */
@Composable
private fun ElnoviaContext.errorDropdownColors() = defaultDropdownColors().copy(
    backgroundDefault = theme[ThemeKeys.dropdownBackgroundError],

    iconColorDefault = theme[ThemeKeys.dropdownTextError],
    foregroundDefault = theme[ThemeKeys.dropdownBorderError],
    foregroundHovered = theme[ThemeKeys.dropdownBorderError],
    foregroundPressed = theme[ThemeKeys.dropdownBorderError],
    focusFrame = theme[ThemeKeys.dropdownFocusBorderError],
    focusFrameOutline = theme[ThemeKeys.dropdownFocusOutlineError],
)

/**
 * Not composable and reads no theme keys. The two trailing positional arguments fill the
 * ButtonDecorations parameters that follow iconSize, here null and the default text style.
 */
fun defaultDropdownDecorations() = ButtonDecorations(
    shape = RoundedCornerShape(4.dp),
    focusFrameWidth = 1.dp,
    height = 24.dp,
    minWidth = 60.dp,
    minHorizontalGap = 6.dp,
    borderWidth = 4.dp,
    iconSize = DpSize(16.dp, 16.dp),
    null,
    TextStyleKeys.default,
)

/**
 * Compared with the defaults, height goes from 24dp to 28dp, minWidth from 60dp to 68dp and
 * borderWidth from 4dp to 6dp. minHorizontalGap is set to the same 6dp it already has.
 */
private fun largeDropdownDecorations() = defaultDropdownDecorations().copy(
    height = 28.dp,
    minWidth = 68.dp,
    minHorizontalGap = 6.dp,
    borderWidth = 6.dp,
)

@Composable
private fun ElnoviaContext.simpleDropdownStyle(): ButtonStyle {
    val defaultColors = defaultDropdownColors()
    // Backgrounds and the foreground, which the default colors fill from the border keys, turn
    // transparent in every state where they are set. focusFrame keeps its theme color while
    // focusFrameOutline goes transparent, and icon and indicator colors are kept.
    val colors = defaultColors.copy(
        backgroundDefault = Color.Transparent,
        backgroundHovered = Color.Transparent,
        backgroundPressed = Color.Transparent,
        disabledBackground = Color.Transparent,

        foregroundDefault = Color.Transparent,
        disabledForeground = Color.Transparent,
        focusFrameOutline = Color.Transparent,
    )
    // Built from scratch rather than copied from the defaults: 20dp high, a 4dp gap and a 2dp
    // border. Shape, focus frame width, minWidth and icon size match the defaults.
    val decorations = ButtonDecorations(
        shape = RoundedCornerShape(4.dp),
        focusFrameWidth = 1.dp,
        height = 20.dp,
        minWidth = 60.dp,
        minHorizontalGap = 4.dp,
        borderWidth = 2.dp,
        iconSize = DpSize(16.dp, 16.dp),
        null,
        TextStyleKeys.default,
    )
    // The colors and decorations are computed again on each call and are not cached.
    return ButtonStyle(colors = colors, decorations = decorations)
}

// popup styling limited to the height of eight list cells
@Composable
internal fun ElnoviaContext.popupStyleModifier(): Modifier =
    DefaultPopupModifier.then(Modifier.heightIn(max = defaultListCellHeight * 8))

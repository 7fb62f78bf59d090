/*
 * Picks theme colours for list rows and draws row text with a highlighted search match. Each
 * colour function maps the selected, focused and hovered flags of ItemOpts to one ItemCellColors,
 * built from one family of theme keys: regular list, popup or interline. Under the Round list-item
 * style the popup and interline variants return itemCellColors unchanged, so they differ only for
 * other styles. cellTextWithHighlighter takes colours from one of these functions plus a match
 * range, and draws the text with that range in the search-match colours.
 */
package fleet.compose.theme.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle

import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import elnovia.ElnoviaContext
import elnovia.ui.components.IslandsLayoutLocals
import elnovia.ui.components.ListItemsStyle

/**
 * Picks the list-cell colors for the given state. textAlt is listItemTextSecondary in every
 * branch; only text, background and border vary.
 */
@Composable
fun ElnoviaContext.itemCellColors(opts: ItemOpts): ItemCellColors {
    // Branch order is the precedence. Selection beats hover, so a hovered selected row keeps its
    // selected colors. Focus changes colors only when the row is also selected.
    return when {
        // This must stay before the plain isSelected branch, or that branch would also catch
        // focused selections.
        opts.isSelected && opts.isFocused -> ItemCellColors(
            text = theme[ThemeKeys.listItemTextFocused],
            secondaryText = theme[ThemeKeys.listItemTextSecondary],
            fill = theme[ThemeKeys.listItemBackgroundFocused],
            border = theme[ThemeKeys.listItemBorderFocused],
        )

        // Reached by selected rows without focus, whatever the hover flag. E.g. a selected,
        // unfocused, hovered row gets listItemTextSelected and listItemBackgroundSelected, not the
        // hovered pair.
        opts.isSelected -> {
            ItemCellColors(
                text = theme[ThemeKeys.listItemTextSelected],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.listItemBackgroundSelected],
                border = theme[ThemeKeys.listItemBorderSelected],
            )
        }

        // Only unselected rows get here, so a focused, hovered row that is not selected takes the
        // hovered keys.
        opts.isHovered -> {
            ItemCellColors(
                text = theme[ThemeKeys.listItemTextHovered],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.listItemBackgroundHovered],
                border = theme[ThemeKeys.listItemBorderHovered],
            )
        }

        else -> {
            // Rows that are neither selected nor hovered, including focused rows that are not
            // selected.
            ItemCellColors(
                text = theme[ThemeKeys.listItemTextDefault],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.listItemBackgroundDefault],
                border = theme[ThemeKeys.listItemBorderDefault],
            )
        }
    }
}

/**
 * menuItemCellColors calls this under a deprecation suppression, so every menu row takes its
 * colours from here.
 */
@Deprecated("only itemCellColors() will be used when islands layout becomes default one")
@Composable
fun ElnoviaContext.popupItemCellColors(opts: ItemOpts): ItemCellColors {
    // With round list-item styling, popup rows share the regular list colors, and the popup keys
    // below are not read.
    if (IslandsLayoutLocals.LocalListItemsStyle.current == ListItemsStyle.Round) {
        return itemCellColors(opts)
    }
    // Same precedence as itemCellColors, using the popup keys. The secondary text color is shared
    // with regular lists.
    return when {
        // E.g. a selected, focused popup row under a non-Round style reads
        // popupListItemTextFocused for its text but listItemTextSecondary for its secondary text.
        opts.isSelected && opts.isFocused -> ItemCellColors(
            text = theme[ThemeKeys.popupListItemTextFocused],
            secondaryText = theme[ThemeKeys.listItemTextSecondary],
            fill = theme[ThemeKeys.popupListItemBackgroundFocused],
            border = theme[ThemeKeys.popupListItemBorderFocused],
        )

        opts.isSelected -> {
            ItemCellColors(
                text = theme[ThemeKeys.popupListItemTextSelected],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.popupListItemBackgroundSelected],
                border = theme[ThemeKeys.popupListItemBorderSelected],
            )
        }

        // As in itemCellColors, only unselected rows reach this, so popup hover colours never
        // apply to a selected row.
        opts.isHovered -> {
            ItemCellColors(
                text = theme[ThemeKeys.popupListItemTextHovered],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.popupListItemBackgroundHovered],
                border = theme[ThemeKeys.popupListItemBorderHovered],
            )
        }

        else -> {
            ItemCellColors(
                text = theme[ThemeKeys.popupListItemTextDefault],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.popupListItemBackgroundDefault],
                border = theme[ThemeKeys.popupListItemBorderDefault],
            )
        }
    }
}

/**
 * Differs from popupItemCellColors only in its key family; here too the secondary text colour
 * comes from the regular list key in every branch.
 */
@Deprecated("only itemCellColors() will be used when islands layout becomes default one")
@Composable
fun ElnoviaContext.interlineItemCellColors(opts: ItemOpts): ItemCellColors {
    // With round list-item styling, interline rows fall back to the regular list colors.
    if (IslandsLayoutLocals.LocalListItemsStyle.current == ListItemsStyle.Round) {
        return itemCellColors(opts)
    }
    // Same precedence as itemCellColors, using the interline keys.
    return when {
        opts.isSelected && opts.isFocused -> ItemCellColors(
            text = theme[ThemeKeys.interlineListItemTextFocused],
            secondaryText = theme[ThemeKeys.listItemTextSecondary],
            fill = theme[ThemeKeys.interlineListItemBackgroundFocused],
            border = theme[ThemeKeys.interlineListItemBorderFocused],
        )

        opts.isSelected -> {
            ItemCellColors(
                text = theme[ThemeKeys.interlineListItemTextSelected],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.interlineListItemBackgroundSelected],
                border = theme[ThemeKeys.interlineListItemBorderSelected],
            )
        }

        opts.isHovered -> {
            ItemCellColors(
                text = theme[ThemeKeys.interlineListItemTextHovered],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.interlineListItemBackgroundHovered],
                border = theme[ThemeKeys.interlineListItemBorderHovered],
            )
        }

        else -> {
            // Default interline colours, also used for focused rows that are not selected.
            ItemCellColors(
                text = theme[ThemeKeys.interlineListItemTextDefault],
                secondaryText = theme[ThemeKeys.listItemTextSecondary],
                fill = theme[ThemeKeys.interlineListItemBackgroundDefault],
                border = theme[ThemeKeys.interlineListItemBorderDefault],
            )
        }
    }
}

/**
 * Draws text in the cell color and paints highlighterStart until highlighterEnd with the
 * search-match colors.
 */
@Composable
fun ElnoviaContext.cellTextWithHighlighter(
    text: String,
    highlighterStart: Int,
    highlighterEnd: Int,
    colors: ItemCellColors
) {
    // The offsets index into text, the only content appended in this block, so they count from its
    // first character.
    val annotatedString = buildThemedAnnotatedString {
        // The base colour covers the whole text, and highlighterEnd is exclusive. For example,
        // cellText passes a matcher range 5..8 as 5 and 9, which colours characters 5 through 8.
        // The range must lie within text, with highlighterStart not after highlighterEnd.
        text(text = text, color = colors.text)
        // The match style is added after the base color, so inside the range the match text color
        // overrides colors.text.
        builder.addStyle(
            SpanStyle(color = theme[ThemeKeys.searchMatchText], background = theme[ThemeKeys.searchMatchBackground]),
            highlighterStart,
            highlighterEnd
        )
        // Marks the same half-open range as the highlight style, so both cover exactly the matched
        // characters.
        builder.addAlwaysVisibleAnnotation(highlighterStart, highlighterEnd)
    }
    // Span colours set above take precedence over any colour in TextStyleKeys.default.
    UiText(
        annotatedString,
        style = TextStyleKeys.default,
        trim = Trim.CenterVisibleRegion
    )
}

/*
 * Declares four read-only flags for an item's focus, hover, selection and cursor state.
 */
package fleet.compose.theme.components

interface ItemOpts {
    val isFocused: Boolean
    val isHovered: Boolean
    val isSelected: Boolean
    val isCursor: Boolean
}

/*
 * Holds the colors an item cell draws with; the palette map is optional and defaults to null.
 */
package fleet.compose.theme.components

import androidx.compose.ui.graphics.Color

data class ItemCellColors(
    val text: Color,
    val secondaryText: Color,
    val fill: Color,
    val border: Color,
    val palette: Map<String, Color>? = null,
)

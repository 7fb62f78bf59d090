// Stand-in for the theme's number helpers.
package fleet.compose.theme.util

import kotlin.math.roundToInt

/** Rounds to the nearest whole number, halves up. */
fun Float.round(): Int = roundToInt()

/*
 * Each conversion needs a Density in context, as in with(density) { rect.toDpRect() }. At density
 * 2, Offset(10, 20) becomes DpOffset(5.dp, 10.dp), and toOffset doubles it back.
 */
package fleet.compose.theme.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect

/** Converts pixels to dp, and back, at the density in context. */
context(density: Density)
internal fun Rect.toDpRect(): DpRect = with(density) { DpRect(left.toDp(), top.toDp(), right.toDp(), bottom.toDp()) }

context(density: Density)
internal fun Offset.toDpOffset(): DpOffset = with(density) { DpOffset(x.toDp(), y.toDp()) }

context(density: Density)
internal fun DpOffset.toOffset(): Offset = with(density) { Offset(x.toPx(), y.toPx()) }

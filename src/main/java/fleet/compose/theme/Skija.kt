/*
 * Converts Compose offsets, colors and rectangles into Skia points, paints and rectangles, so
 * Compose values can go to Skia drawing calls.
 */
package fleet.compose.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.toRect

import org.jetbrains.skia.Color4f
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Point

fun IntOffset.toSkija(): Point {
  // Skia points hold floats, so the integer coordinates are widened.
  return Point(x.toFloat(), y.toFloat())
}

fun Offset.toSkija(): Point {
  return Point(x, y)
}

fun Color.toPaint(): Paint {
  val paint = Paint()
  paint.color4f = this.toSkija()
  return paint
}

fun Color.toSkija(): Color4f {
  return Color4f(red, green, blue, alpha)
}

fun androidx.compose.ui.geometry.Rect.toSkija(): org.jetbrains.skia.Rect {
  return org.jetbrains.skia.Rect(left, top, right, bottom)
}

fun IntRect.toSkija(): org.jetbrains.skia.Rect {
  // Goes through the float rectangle, so both rectangle conversions share one path.
  return toRect().toSkija()
}

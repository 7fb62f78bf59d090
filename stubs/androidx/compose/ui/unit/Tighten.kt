// Stand-in for the forked Compose member Constraints.tighten.
package androidx.compose.ui.unit

/** These constraints with their maximum size no larger than [maxWidth] x [maxHeight]. */
fun Constraints.tighten(maxWidth: Int, maxHeight: Int): Constraints {
  val width = minOf(this.maxWidth, maxWidth)
  val height = minOf(this.maxHeight, maxHeight)
  return Constraints(minOf(minWidth, width), width, minOf(minHeight, height), height)
}

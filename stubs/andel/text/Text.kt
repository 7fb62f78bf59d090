// Stands in for andel.text of the andel text engine: immutable text, line queries and text ranges.
package andel.text

/**
 * Immutable text with Long offsets; equal by content.
 */
class Text private constructor(internal val string: String) {
  private val textView by lazy { TextView(string) }

  val charCount: Long get() = string.length.toLong()

  fun view(): TextView = textView

  override fun equals(other: Any?): Boolean = other is Text && other.string == string
  override fun hashCode(): Int = string.hashCode()
  override fun toString(): String = string

  companion object {
    fun fromString(s: String): Text = Text(s)
  }
}

/**
 * Line queries over a text; lines are split at '\n'.
 */
class TextView internal constructor(internal val string: String) {
  /** Offset where each hard line starts. */
  internal val lineStarts: IntArray by lazy {
    val starts = arrayListOf(0)
    string.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1) }
    starts.toIntArray()
  }

  /** Index of the hard line holding [offset], clamped to the text. */
  fun lineAt(offset: Int): Int {
    val i = lineStarts.binarySearch(offset.coerceIn(0, string.length))
    return if (i >= 0) i else -i - 2
  }
}

fun TextView.charSequence(): CharSequence = string

/** The hard line [line], without its '\n'. */
fun TextView.lineRange(line: Int): TextRange {
  val start = lineStarts[line]
  val end = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else string.length
  return TextRange(start.toLong(), end.toLong())
}

/** The half-open range [start, end). */
data class TextRange(val start: Long, val end: Long) {
  val length: Long get() = end - start

  operator fun contains(offset: Long): Boolean = offset >= start && offset < end
}

/** True when the ranges share at least one character. */
infix fun TextRange.intersectsStrict(other: TextRange): Boolean = start < other.end && other.start < end

// Stands in for the editing commands of andel.editor: typing, deleting, caret moves and selections at every caret.
package andel.editor

import andel.lines.Line
import andel.text.TextRange
import andel.text.charSequence
import andel.text.lineRange

/** Where [moveCarets] takes each caret; Up and Down go by visual line, LineStart and LineEnd by hard line. */
enum class CaretMovement { Left, Right, WordLeft, WordRight, Up, Down, LineStart, LineEnd, TextStart, TextEnd }

/** Types [s] at every caret, replacing its selection; a one-line editor drops line breaks, and a lone one types nothing. */
fun MutableEditor.typeText(s: String, kind: EditorScrollKind = EditorScrollKind.Smallest) {
  val typed = if (oneLine) s.filter { it != '\n' && it != '\r' } else s
  if (typed.isNotEmpty() || s.isEmpty()) replaceAtCarets(typed, kind) { it.selection }
}

/** Deletes every caret's selection, or else the character before it. */
fun MutableEditor.deleteBackward(kind: EditorScrollKind = EditorScrollKind.Smallest) =
  replaceAtCarets("", kind) { if (it.selection.length > 0) it.selection else TextRange(step(it.offset, -1), it.offset) }

/** Deletes every caret's selection, or else the character after it. */
fun MutableEditor.deleteForward(kind: EditorScrollKind = EditorScrollKind.Smallest) =
  replaceAtCarets("", kind) { if (it.selection.length > 0) it.selection else TextRange(it.offset, step(it.offset, 1)) }

/** Moves every caret; [extendSelection] keeps the other end of its selection where it is. */
fun MutableEditor.moveCarets(
  movement: CaretMovement,
  extendSelection: Boolean = false,
  kind: EditorScrollKind = EditorScrollKind.Smallest,
) {
  val chars = displayText.view().charSequence()
  val n = document.text.charCount
  val layout = linesLayout
  val carets = multiCaret.carets.map { caret ->
    val o = caret.offset
    val collapse = caret.selection.length > 0 && !extendSelection
    val line = layout.line(o)
    val column = caret.vCol ?: (o - line.from)
    val hardLine = document.text.view().let { it.lineRange(it.lineAt(o.toInt())) }
    val target = when (movement) {
      CaretMovement.Left -> if (collapse) caret.selection.start else step(o, -1)
      CaretMovement.Right -> if (collapse) caret.selection.end else step(o, 1)
      CaretMovement.WordLeft -> chars.wordStart(o)
      CaretMovement.WordRight -> chars.wordEnd(o)
      CaretMovement.Up -> if (line.lineIdx == 0L) 0L else layout.line(line.from - 1).at(column, layout.linesCount())
      CaretMovement.Down ->
        if (line.lineIdx == layout.linesCount() - 1) n else layout.line(line.to).at(column, layout.linesCount())
      CaretMovement.LineStart -> hardLine.start
      CaretMovement.LineEnd -> hardLine.end
      CaretMovement.TextStart -> 0L
      CaretMovement.TextEnd -> n
    }
    val anchor = if (extendSelection) caret.anchor else target
    val vertical = movement == CaretMovement.Up || movement == CaretMovement.Down
    caret.copy(position = CaretPosition(target, minOf(anchor, target), maxOf(anchor, target)), vCol = column.takeIf { vertical })
  }
  val primary = carets[multiCaret.primaryIndex].position
  val distinct = carets.distinctBy { it.position }
  multiCaret = MultiCaret(distinct, distinct.indexOfFirst { it.position == primary })
  scrollToPrimary(kind)
}

/** Leaves one caret at [offset]; [extendSelection] selects from the primary selection's other end. */
fun MutableEditor.setCaret(offset: Long, extendSelection: Boolean = false, kind: EditorScrollKind = EditorScrollKind.Smallest) {
  val o = offset.coerceIn(0L, document.text.charCount)
  select(if (extendSelection) multiCaret.primaryCaret.anchor else o, o, kind)
}

/** Leaves one caret at [caret] with the selection from [anchor] to it. */
fun MutableEditor.select(anchor: Long, caret: Long, kind: EditorScrollKind = EditorScrollKind.Smallest) {
  multiCaret = MultiCaret(
    listOf(Caret(CaretPosition(caret, minOf(anchor, caret), maxOf(anchor, caret)), multiCaret.primaryCaret.caretId))
  )
  scrollToPrimary(kind)
}

/** Selects the word (letters, digits, '_'), blank run or punctuation run at [offset]. */
fun MutableEditor.selectWord(offset: Long = multiCaret.primaryCaret.offset, kind: EditorScrollKind = EditorScrollKind.Smallest) {
  val chars = displayText.view().charSequence()
  val o = offset.coerceIn(0L, document.text.charCount).toInt()
  val candidates = listOf(o, o - 1).filter { it in chars.indices }
  val at = candidates.firstOrNull { charClass(chars[it]) == WORD } ?: candidates.firstOrNull() ?: return select(0, 0, kind)
  val c = charClass(chars[at])
  var start = at
  var end = at + 1
  while (start > 0 && charClass(chars[start - 1]) == c) start--
  while (end < chars.length && charClass(chars[end]) == c) end++
  select(start.toLong(), end.toLong(), kind)
}

/** Selects the hard line at [offset] with its line break. */
fun MutableEditor.selectLine(offset: Long = multiCaret.primaryCaret.offset, kind: EditorScrollKind = EditorScrollKind.Smallest) {
  val view = document.text.view()
  val range = view.lineRange(view.lineAt(offset.toInt()))
  select(range.start, if (range.end < document.text.charCount) range.end + 1 else range.end, kind)
}

fun MutableEditor.selectAll(kind: EditorScrollKind = EditorScrollKind.None) = select(0, document.text.charCount, kind)

/** The end of the selection the caret does not sit at. */
private val Caret.anchor: Long
  get() = if (offset == position.selectionStart) position.selectionEnd else position.selectionStart

/** The offset [column] characters into this visual line, at most its end. */
private fun Line.at(column: Long, linesCount: Long): Long =
  minOf(from + column, if (lineIdx == linesCount - 1) to else to - 1)

/** [offset] moved by [by] code points, within the text. */
private fun Editor.step(offset: Long, by: Int): Long {
  val chars = document.text.view().charSequence()
  val o = offset.toInt()
  return if (by < 0 && o == 0 || by > 0 && o >= chars.length) offset else Character.offsetByCodePoints(chars, o, by).toLong()
}

private const val WORD = 2

/** 0 blank, 1 punctuation, [WORD] letters, digits and '_'. */
private fun charClass(c: Char): Int = when {
  c.isLetterOrDigit() || c == '_' -> WORD
  c.isWhitespace() -> 0
  else -> 1
}

/** After the blanks and the run of one character class that follow [offset]. */
private fun CharSequence.wordEnd(offset: Long): Long {
  var i = offset.toInt()
  while (i < length && charClass(this[i]) == 0) i++
  if (i == length) return i.toLong()
  val c = charClass(this[i])
  while (i < length && charClass(this[i]) == c) i++
  return i.toLong()
}

/** Before the blanks and the run of one character class that precede [offset]. */
private fun CharSequence.wordStart(offset: Long): Long {
  var i = offset.toInt()
  while (i > 0 && charClass(this[i - 1]) == 0) i--
  if (i == 0) return 0L
  val c = charClass(this[i - 1])
  while (i > 0 && charClass(this[i - 1]) == c) i--
  return i.toLong()
}

/** Replaces at every caret, from the last one back, the range [range] picks with [s]; the caret lands after it. */
private fun MutableEditor.replaceAtCarets(s: String, kind: EditorScrollKind, range: (Caret) -> TextRange) {
  if (!writable) return
  for (i in multiCaret.carets.indices.sortedByDescending { multiCaret.carets[it].selection.start }) {
    val r = range(multiCaret.carets[i])
    if (r.length > 0 || s.isNotEmpty()) replace(r, s)
    val o = r.start + s.length
    multiCaret = multiCaret.copy(
      carets = multiCaret.carets.toMutableList().also { it[i] = it[i].copy(position = CaretPosition(o, o, o), vCol = null) }
    )
  }
  scrollToPrimary(kind)
}

/** Asks the view to show the primary caret, unless [kind] is None. */
private fun MutableEditor.scrollToPrimary(kind: EditorScrollKind) {
  if (kind == EditorScrollKind.None) return
  val o = multiCaret.primaryCaret.offset
  scrollCommand = EditorScrollCommand(o, o, (scrollCommand?.timestamp ?: 0L) + 1, kind, kind)
}

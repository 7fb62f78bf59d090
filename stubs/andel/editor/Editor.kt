// Stands in for andel.editor of the andel text engine: documents with anchors, carets, editor state and its edits.
package andel.editor

import andel.lines.LinesLayout
import andel.lines.SoftWrapBuilder
import andel.text.Text
import andel.text.TextRange
import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.Key

enum class AnchorLifetime { DOCUMENT }

/** A document offset that follows the edits made after it was set. */
class Anchor internal constructor(internal var version: Version?, internal var offset: Long)

/** One step of a document's history: the edit that turned [prev] into this version. */
internal class Version(val prev: Version?, val start: Long, val removed: Long, val inserted: Long) {
  val depth: Int = if (prev == null) 0 else prev.depth + 1

  /** [offset] after this edit: text before it stays, text after it shifts, removed text collapses to [start]. */
  fun map(offset: Long): Long = when {
    offset <= start -> offset
    offset >= start + removed -> offset + inserted - removed
    else -> start
  }

  /** [offset] of this version carried through the edits up to [target]; null if [target] does not follow it. */
  fun rebase(offset: Long, target: Version): Long? {
    val edits = ArrayList<Version>()
    var v = target
    while (v.depth > depth) {
      edits.add(v)
      v = v.prev!!
    }
    return if (v === this) edits.foldRight(offset) { edit, o -> edit.map(o) } else null
  }
}

/** A text and the history of edits that led to it, which anchors and captured offsets follow. */
class Document internal constructor(val text: Text, internal val version: Version) {
  fun createAnchor(offset: Long, lifetime: AnchorLifetime): Anchor = Anchor(version, offset)

  /** The anchor's offset in this document, or null once removed or if set on a later version. */
  fun resolveAnchor(anchor: Anchor): Long? = anchor.version?.rebase(anchor.offset, version)

  fun moveAnchor(anchor: Anchor, offset: Long) {
    anchor.version = version
    anchor.offset = offset
  }

  fun removeAnchor(anchor: Anchor) {
    anchor.version = null
  }

  /** The last layout made of this document, kept while the caret moves and the text stays. */
  private var laidOut: Triple<Text, SoftWrapBuilder, LinesLayout>? = null

  internal fun linesLayout(shown: Text, builder: SoftWrapBuilder): LinesLayout =
    laidOut?.takeIf { it.first == shown && it.second == builder }?.third
      ?: LinesLayout.build(shown, builder).also { laidOut = Triple(shown, builder, it) }

  internal fun replaced(range: TextRange, s: String): Document {
    val old = text.string
    val new = old.substring(0, range.start.toInt()) + s + old.substring(range.end.toInt())
    return Document(Text.fromString(new), Version(version, range.start, range.length, s.length.toLong()))
  }
}

data class CaretPosition(val offset: Long, val selectionStart: Long, val selectionEnd: Long)

/** A caret; [vCol] is the column kept while it moves up and down. */
data class Caret(val position: CaretPosition, val caretId: Long = 0, val vCol: Long? = null) {
  val offset: Long get() = position.offset
  val selection: TextRange get() = TextRange(position.selectionStart, position.selectionEnd)
}

/** The carets of one participant, one of them primary. */
data class MultiCaret(val carets: List<Caret>, val primaryIndex: Int = 0) {
  val primaryCaret: Caret get() = carets[primaryIndex]
}

object MultiCaretData {
  val logger = Logger(java.util.logging.Logger.getLogger(MultiCaretData::class.java.name))

  /** Trace log on java.util.logging (level FINEST). */
  class Logger(private val log: java.util.logging.Logger) {
    val isTraceEnabled: Boolean get() = log.isLoggable(java.util.logging.Level.FINEST)

    fun trace(message: () -> Any?) = log.finest { message().toString() }
  }
}

enum class EditorScrollKind { None, Smallest }

/** Asks the view to show [startOffset]..[endOffset] once; a newer [timestamp] is a new request. */
data class EditorScrollCommand(
  val startOffset: Long,
  val endOffset: Long,
  val timestamp: Long,
  val kindX: EditorScrollKind = EditorScrollKind.Smallest,
  val kindY: EditorScrollKind = EditorScrollKind.Smallest,
  val animate: Boolean = false,
  val author: Any? = null,
  val expectedAuthor: Any? = null,
)

/** A snapshot of an editor. */
interface Editor {
  val document: Document
  val multiCaret: MultiCaret
  val writable: Boolean
  val oneLine: Boolean
  /** The text an input method is composing. */
  val composableTextRange: TextRange?
  val softWrap: Boolean
  val softWrapBuilder: SoftWrapBuilder
  val scrollCommand: EditorScrollCommand?
  /** Components such as [PasswordComponent]. */
  val data: BoundedOpenMap<Editor, Any>
  /** The visual lines of [displayText]. */
  val linesLayout: LinesLayout
}

/** An editor inside one change: reads see the edits made so far. */
interface MutableEditor : Editor {
  override var multiCaret: MultiCaret
  override var composableTextRange: TextRange?
  override var softWrapBuilder: SoftWrapBuilder
  override var scrollCommand: EditorScrollCommand?

  /** Replaces [range] with [s]; carets, the composable range and anchors follow the edit. */
  fun replace(range: TextRange, s: String)
}

data class SimpleEditorState(
  override val document: Document,
  override val multiCaret: MultiCaret,
  override val writable: Boolean,
  override val oneLine: Boolean,
  override val softWrap: Boolean,
  override val softWrapBuilder: SoftWrapBuilder,
  override val scrollCommand: EditorScrollCommand?,
  override val data: BoundedOpenMap<Editor, Any>,
  override val composableTextRange: TextRange? = null,
) : Editor {
  override val linesLayout: LinesLayout get() = document.linesLayout(displayText, softWrapBuilder)
}

/** An editor on [text] with its caret at the end, all of it selected if [initSelection]. */
fun simpleEditor(
  text: Text,
  initSelection: Boolean,
  oneLine: Boolean,
  enabled: Boolean,
  softWrap: Boolean,
  scrollCommandTimestamp: Long,
  softWrapBuilder: SoftWrapBuilder,
  data: BoundedOpenMap<Editor, Any>,
): SimpleEditorState {
  val end = text.charCount
  return SimpleEditorState(
    document = Document(text, Version(null, 0, 0, 0)),
    multiCaret = MultiCaret(listOf(Caret(CaretPosition(end, if (initSelection) 0 else end, end)))),
    writable = enabled,
    oneLine = oneLine,
    softWrap = softWrap,
    softWrapBuilder = softWrapBuilder,
    scrollCommand = EditorScrollCommand(end, end, scrollCommandTimestamp),
    data = data,
  )
}

/** Runs one change on a [SimpleEditorState]; [state] holds the result. */
internal class SimpleMutableEditor(var state: SimpleEditorState) : MutableEditor {
  override val document: Document get() = state.document
  override val writable: Boolean get() = state.writable
  override val oneLine: Boolean get() = state.oneLine
  override val softWrap: Boolean get() = state.softWrap
  override val data: BoundedOpenMap<Editor, Any> get() = state.data
  override val linesLayout: LinesLayout get() = state.linesLayout
  override var multiCaret: MultiCaret
    get() = state.multiCaret
    set(v) { state = state.copy(multiCaret = v) }
  override var composableTextRange: TextRange?
    get() = state.composableTextRange
    set(v) { state = state.copy(composableTextRange = v) }
  override var softWrapBuilder: SoftWrapBuilder
    get() = state.softWrapBuilder
    set(v) { state = state.copy(softWrapBuilder = v) }
  override var scrollCommand: EditorScrollCommand?
    get() = state.scrollCommand
    set(v) { state = state.copy(scrollCommand = v) }

  override fun replace(range: TextRange, s: String) {
    val document = state.document.replaced(range, s)
    val edit = document.version
    state = state.copy(
      document = document,
      multiCaret = multiCaret.copy(carets = multiCaret.carets.map {
        it.copy(position = CaretPosition(edit.map(it.offset), edit.map(it.position.selectionStart), edit.map(it.position.selectionEnd)))
      }),
      composableTextRange = composableTextRange?.let { TextRange(edit.map(it.start), edit.map(it.end)) },
    )
  }
}

/** The text of [range], ends in any order. */
fun Text.substring(range: TextRange): String =
  string.substring(minOf(range.start, range.end).toInt(), maxOf(range.start, range.end).toInt())

/** Marks an editor whose text is a password; [hiddenText] is the masked text. */
data class PasswordComponent(val hiddenText: Text) {
  companion object {
    fun hideText(text: Text): Text = Text.fromString("\u2022".repeat(text.charCount.toInt()))
  }
}

object SimpleDocumentPasswordKey : Key<Editor, PasswordComponent>

/** The text to show: the document's, masked while the editor has a [PasswordComponent]. */
val Editor.displayText: Text
  get() = if (data[SimpleDocumentPasswordKey] != null) PasswordComponent.hideText(document.text) else document.text

/** The primary selection's text as shown (masked for a password). */
fun Editor.selectedText(): String = displayText.substring(multiCaret.primaryCaret.selection)

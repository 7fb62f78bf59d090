/*
 * Turns an EditorModel plus caller-supplied EditorData into a live editor and handles its input.
 * The editor composable completes the data from the model, attaches clipboard-aware editing
 * actions to the modifier and hands everything to InnerEditor. Mouse handlers and actions pass
 * offsets through the ActionContext as CapturedOffset values under the keys below. Each action
 * rebases those offsets on the current document inside mutate, which allows for an edit that
 * landed between the click and the action. Keyboard typing that no action took falls to
 * EditorInputMethod. Press handlers count multi-clicks into EditorDragState, and the release
 * handler turns a count of 2 or 3 into a word or line selection.
 */
package elnovia.ui.components.editor

import andel.editor.Caret
import andel.editor.CaretMovement
import andel.editor.CaretPosition
import andel.editor.EditorScrollCommand
import andel.editor.EditorScrollKind
import andel.editor.MultiCaret
import andel.editor.MutableEditor
import andel.editor.deleteBackward
import andel.editor.deleteForward
import andel.editor.displayText
import andel.editor.moveCarets
import andel.editor.select
import andel.editor.selectAll
import andel.editor.selectLine
import andel.editor.selectWord
import andel.editor.selectedText
import andel.editor.setCaret
import andel.editor.typeText
import andel.lines.LinesLayout
import andel.operation.CapturedOffset
import andel.operation.rebaseOrNull
import andel.text.TextRange
import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import elnovia.Bindings
import elnovia.StateCell
import elnovia.readNonReactive
import elnovia.model.Action
import elnovia.model.ActionContext
import elnovia.model.ActionId
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.DataKey
import elnovia.model.FleetActionIds
import elnovia.model.Propagate
import elnovia.model.buildAction
import elnovia.sideEffect
import elnovia.state
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.FocusNode
import elnovia.ui.core.PlacementContext
import elnovia.ui.events.HandlerScope
import elnovia.ui.events.KeyboardModifiers
import elnovia.windowManagement.api.ModifierKey
import elnovia.windowManagement.extensions.ALT_OPTION
import elnovia.windowManagement.extensions.SHIFT
import fleet.compose.foundation.contextActions
import fleet.compose.foundation.input.InputEvent
import fleet.compose.theme.theme
import java.awt.Toolkit

/**
 * The editor view of [model] inside the current focus target: [data] completed with the model's
 * text (masked for a password), carets, lines, soft wrap and scroll command, with the editing
 * actions offered to the focus chain.
 */
@Composable
fun FocusTargetScope.editor(
  model: EditorModel,
  data: EditorData,
  modifier: Modifier = Modifier,
  editorId: EditorID = createEditorId(),
) {
  val editor = model.editor
  // A per-editor timestamp cell, refreshed with System.nanoTime whenever the text or the caret set
  // changes, so readers of userActionTimestamp see a new value after every such change.
  val userActionTimestamp = state { 0L }
  sideEffect(editor.document.text, editor.multiCaret) { userActionTimestamp.update { System.nanoTime() } }
  // the folds given in data join the lines they cover; inline interlines push the lines below them down
  val linesLayout = remember(editor.linesLayout, data.folds, data.interlines) {
    // Querying the whole offset range finds any fold or interline. With none, the model's layout
    // is reused as is; otherwise it is rebuilt from the display text with the model's soft wrap
    // builder. remember keys on all three inputs, so the rebuild runs only when one of them
    // changes.
    if (data.folds.query(0L, Long.MAX_VALUE).none() && data.interlines.query(0L, Long.MAX_VALUE).none()) editor.linesLayout
    else LinesLayout.build(editor.displayText, editor.softWrapBuilder, interlines = data.interlines, folds = data.folds)
  }
  val interlineHost = InterlineHostKey(createInterlineHostId())
  // Model-derived fields always override those in data. A theme left at the empty default becomes
  // the current theme, and a caller's interline host in meta is kept; otherwise this editor's own
  // host is added.
  val completed = data.copy(
    text = editor.displayText,
    mainCaret = editor.multiCaret,
    linesLayout = linesLayout,
    scrollCommand = editor.scrollCommand,
    softWrapEnabled = editor.softWrap,
    userActionTimestamp = userActionTimestamp,
    theme = if (data.theme == EmptyEditorTheme) theme else data.theme,
    linesCacheResizer = remember(model) { SoftWrapResizer(model) },
    meta = if (data.meta[InterlineHostKeyEditorDataKey] != null) data.meta else data.meta.assoc(InterlineHostKeyEditorDataKey, interlineHost),
  )
  val clipboard = LocalClipboardManager.current
  // Rebuilt only when the clipboard manager changes, since the actions capture it.
  val actions = remember(clipboard) { editorActions(clipboard) }
  // Each action is added to the modifier through contextActions, in list order, starting from the
  // caller's modifier.
  InnerEditor(completed, model, actions.fold(modifier) { m, action -> m.contextActions(action) }, editorId, null)
}

/** Gives the model's soft wrap the editor's width and character width. */
private class SoftWrapResizer(private val model: EditorModel) : LinesCacheResizer {
  override fun resize(width: Dp, density: Density, bindings: Bindings, metrics: MonospacedFontMetrics): Boolean {
    // A mutation happens only when wrappingChanged reports a difference for this width and
    // character width, so repeated layouts at the same size do not rewrite the state.
    if (model.editor.softWrapBuilder.wrappingChanged(width.value, metrics.charWidth.value)) {
      model.mutate { softWrapBuilder = softWrapBuilder.clone(width.value, metrics.charWidth.value) }
    }
    // Always reports success, because mutate applies the soft wrap update synchronously and no
    // second pass is needed.
    return true
  }
}

/** The offset an editing action works at, captured on the document it was computed on. */
internal val TargetOffsetKey = DataKey<CapturedOffset>("editor.targetOffset")
/** Where a drag selection started. */
internal val OriginOffsetKey = DataKey<CapturedOffset>("editor.originOffset")
/** 1, 2 or 3: a drag after a double or triple click selects whole words or lines. */
internal val ClickCountKey = DataKey<Int>("editor.clickCount")
/** Alt and Shift held: a click adds a caret instead of moving the caret. */
internal val AddCaretModeKey = DataKey<Boolean>("editor.addCaretMode")
/** The carets from before a drag, kept beside the new one in add-caret mode. */
internal val OriginalCaretPositionsKey = DataKey<List<CaretPosition>>("editor.originalCaretPositions")

/**
 * Reads the global keyboard modifier state when the context is built, not when the action runs;
 * both Alt/Option and Shift must be held.
 */
internal fun ActionContext.awareOfAddCaretMode(): ActionContext =
  put(AddCaretModeKey, KeyboardModifiers.state.let { it.has(ModifierKey.ALT_OPTION) && it.has(ModifierKey.SHIFT) })

/**
 * These put the drag and click details under the keys above so the edit actions can read them
 * back.
 */
internal fun ActionContext.withTargetOffset(offset: CapturedOffset): ActionContext = put(TargetOffsetKey, offset)

internal fun ActionContext.withOriginOffset(offset: CapturedOffset): ActionContext = put(OriginOffsetKey, offset)

internal fun ActionContext.withClickCount(clickCount: Int): ActionContext = put(ClickCountKey, clickCount)

internal fun ActionContext.withOriginalCaretPositions(positions: List<CaretPosition>): ActionContext =
  put(OriginalCaretPositionsKey, positions)

/** How far a scroll command scrolls horizontally; [metrics] are those the command's range is measured in. */
@Suppress("UNUSED_PARAMETER")
internal fun EditorScrollCommand.xKind(metrics: MonospacedFontMetrics): EditorScrollKind = kindX

/**
 * The vertical counterpart of xKind: returns the command's own kindY.
 */
@Suppress("UNUSED_PARAMETER")
internal fun EditorScrollCommand.yKind(metrics: MonospacedFontMetrics): EditorScrollKind = kindY

/** Places one caret at the captured offset, once rebased on the current document. */
internal class PlaceCaretMutation(private val offset: CapturedOffset) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    // If the offset cannot be carried over to the current document, rebaseOrNull gives null and
    // the caret stays where it is. Placing the caret does not scroll.
    offset.rebaseOrNull(editor.document)?.let { editor.setCaret(it, kind = EditorScrollKind.None) }
  }
}

/** Moves the drag's last target anchor to [targetOffset], so the next move compares with it. */
internal class MoveCaretsMutation(private val dragState: EditorDragState, private val targetOffset: Long) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    // Only the anchor moves, not the carets; if the drag state has no anchor, nothing changes.
    dragState.lastTargetAnchor?.let { editor.document.moveAnchor(it, targetOffset) }
  }
}

/** Releases the anchors of a finished drag. */
internal class EditorDragEndMutation(private val dragState: EditorDragState) : (MutableEditor) -> Unit {
  override fun invoke(editor: MutableEditor) {
    // Collects every anchor the drag created, three per original caret. For example, two original
    // carets plus the origin and target anchors make eight removals.
    val anchors = listOfNotNull(dragState.originAnchor, dragState.lastTargetAnchor) +
      dragState.originalCaretAnchors.flatMap { listOf(it.offset, it.selectionStart, it.selectionEnd) }
    anchors.forEach { editor.document.removeAnchor(it) }
  }
}

/**
 * Gives the editor's input method data: how it handles the keyboard input that no action took.
 * The result goes into the editor's focus data while it is focused.
 */
typealias InputMethodHandler = PlacementContext.(EditorID, EditorData, EditorModel, FocusNode.Transparent, EditorViewport, DpRect) -> Any?

/** Types into a writable editor: see [EditorInputMethod]. */
object DefaultInputMethodHandler :
  (PlacementContext, EditorID, EditorData, EditorModel, FocusNode.Transparent, EditorViewport, DpRect) -> Any? {
  // Every argument except the model is ignored, and each call makes a new EditorInputMethod.
  override fun invoke(
    context: PlacementContext,
    editorId: EditorID,
    editorData: EditorData,
    editorModel: EditorModel,
    focusNode: FocusNode.Transparent,
    viewport: EditorViewport,
    anchorBounds: DpRect,
  ): Any? = EditorInputMethod(editorModel)
}

/**
 * Keyboard input of a focused editor: typed text goes in at every caret, replacing selections;
 * Backspace and Delete delete; arrows, Home and End move the carets (with Shift they extend the
 * selection, with Ctrl they go by word or to the text's ends); Ctrl+A selects all.
 */
internal class EditorInputMethod(private val model: EditorModel) : (HandlerScope, InputEvent) -> Propagate {
  override fun invoke(scope: HandlerScope, event: InputEvent): Propagate {
    // Text from the event wins. A line feed stands in only when the event carries no text but is
    // Enter's key-typed event.
    val typed = event.text ?: "\n".takeIf { event.typesLineBreak() }
    if (typed != null) {
      // The event is consumed once its text is typed, so nothing further handles it.
      model.mutate { typeText(typed) }
      return Propagate.STOP
    }
    val key = event.keyEvent
    // Only key presses move carets or delete; releases and other events pass on.
    if (key.type != KeyEventType.KeyDown) return Propagate.CONTINUE
    // Ctrl and Meta count the same, so word movement, text-end movement and select-all work with
    // either.
    val ctrl = key.isCtrlPressed || key.isMetaPressed
    val shift = key.isShiftPressed
    // Each branch yields the edit as a lambda. Keys that are not listed return early with CONTINUE
    // and leave the model untouched.
    val edit: (MutableEditor.() -> Unit) = when (key.key) {
      Key.Backspace -> { { deleteBackward() } }
      Key.Delete -> { { deleteForward() } }
      Key.DirectionLeft -> { { moveCarets(if (ctrl) CaretMovement.WordLeft else CaretMovement.Left, shift) } }
      Key.DirectionRight -> { { moveCarets(if (ctrl) CaretMovement.WordRight else CaretMovement.Right, shift) } }
      Key.DirectionUp -> { { moveCarets(CaretMovement.Up, shift) } }
      Key.DirectionDown -> { { moveCarets(CaretMovement.Down, shift) } }
      Key.MoveHome -> { { moveCarets(if (ctrl) CaretMovement.TextStart else CaretMovement.LineStart, shift) } }
      Key.MoveEnd -> { { moveCarets(if (ctrl) CaretMovement.TextEnd else CaretMovement.LineEnd, shift) } }
      // Plain A is left for other handlers; only with Ctrl or Meta does it select all.
      Key.A -> if (ctrl) { { selectAll() } } else return Propagate.CONTINUE
      else -> return Propagate.CONTINUE
    }
    model.mutate(edit)
    return Propagate.STOP
  }

  /** Enter types a line break: the character event it sends is the line feed. */
  private fun InputEvent.typesLineBreak(): Boolean {
    // An event without an AWT event behind it cannot be Enter's typed line feed.
    val awt = keyEvent.awtEventOrNull ?: return false
    return awt.id == java.awt.event.KeyEvent.KEY_TYPED && awt.keyChar == '\n'
  }
}

/**
 * Keeps Space (the Activate trigger) in the input while [enabled]: the action stops the trigger,
 * so no enclosing control activates, and the typed space goes in through the input method. Enter
 * also fires Activate, after Confirm; the line feed it types likewise goes through the input method.
 */
fun createInsertSpaceAction(enabled: Boolean): Action = buildAction(ActionId("editor.insert.space"), "Insert Space") {
  shortcut(CommonTrigger.Activate)
  val model = required(CommonDataKeys.editorModel)
  // Stops Activate only when enabled and the editor is writable; otherwise it continues, so an
  // enclosing control can still activate.
  callback { invocation -> if (enabled && invocation[model].editor.writable) stop() else Propagate.CONTINUE }
}

/** The kind of scroll an action asks for, Smallest by default. */
private fun ActionContext.scrollKind(): EditorScrollKind = this[CommonDataKeys.scrollCommandKindY] ?: EditorScrollKind.Smallest

/** An action for [trigger] that runs [edit] on the editor model of the context. */
private fun editAction(trigger: CommonTrigger, edit: MutableEditor.(ActionContext) -> Unit): Action =
  buildAction(ActionId("editor.${trigger.name}"), trigger.name) {
    shortcut(trigger)
    val model = required(CommonDataKeys.editorModel)
    callback { invocation ->
      invocation[model].mutate { edit(invocation.context) }
      // Always stops, even when the edit changed nothing, such as Copy with an empty selection.
      stop()
    }
  }

/** The range [select] leaves selected around [offset]: a word or a line. */
private fun MutableEditor.unitAt(offset: Long, clickCount: Int): TextRange {
  // Selecting in order to learn the range moves the primary caret as a side effect; callers
  // overwrite that with their own select.
  if (clickCount >= 3) selectLine(offset, EditorScrollKind.None) else selectWord(offset, EditorScrollKind.None)
  return multiCaret.primaryCaret.selection
}

/**
 * Selects from the origin of a drag (or the primary selection's other end, for a Shift+click) to
 * the target; after a double or triple click whole words or lines. In add-caret mode the carets
 * from before the drag stay.
 */
private fun MutableEditor.selectToTarget(context: ActionContext) {
  val target = context[TargetOffsetKey]?.rebaseOrNull(document) ?: return
  val origin = context[OriginOffsetKey]?.rebaseOrNull(document)
  val clickCount = context[ClickCountKey] ?: 1
  val kind = context.scrollKind()
  when {
    // Without an origin, the primary caret's selection is extended from where it is to the target,
    // as for a Shift+click.
    origin == null -> setCaret(target, extendSelection = true, kind = kind)
    clickCount >= 2 -> {
      val from = unitAt(origin, clickCount)
      val to = unitAt(target, clickCount)
      // Dragging forward covers from the start of the origin's unit to the end of the target's;
      // dragging backward, the reverse. In "foo bar baz", origin 1 (word 0..3) and target 9 (word
      // 8..11) select 0..11.
      if (target >= origin) select(from.start, to.end, kind) else select(from.end, to.start, kind)
    }
    else -> select(origin, target, kind)
  }
  // Kept carets come only in add-caret mode and exclude any at the origin offset, so the caret the
  // drag began from is not doubled.
  val kept = context[OriginalCaretPositionsKey].takeIf { context[AddCaretModeKey] == true }.orEmpty().filter { it.offset != origin }
  if (kept.isNotEmpty()) {
    val selection = multiCaret.primaryCaret.position
    // The first kept position takes the primary caret's slot and keeps its id, and the drag's
    // selection is added last so that addCarets makes it primary. Kept [a, b] with selection s
    // give a, b, s, with s primary.
    multiCaret = MultiCaret(listOf(multiCaret.primaryCaret.copy(position = kept.first())))
    addCarets(kept.drop(1) + selection)
  }
}

/** Adds carets at [positions]; the last one added becomes primary. */
private fun MutableEditor.addCarets(positions: List<CaretPosition>) {
  // New ids start one past the highest existing id, or at 1 when there are no carets; ids 0 and 3
  // give new ids 4 and 5.
  val nextId = (multiCaret.carets.maxOfOrNull { it.caretId } ?: 0L) + 1
  val carets = multiCaret.carets + positions.mapIndexed { i, p -> Caret(p, nextId + i) }
  // The last caret in the list, which is the last position added, becomes primary.
  multiCaret = MultiCaret(carets, carets.lastIndex)
}

/** One caret per line from the origin point to the target point, selecting between their columns. */
private fun MutableEditor.selectRectangle(context: ActionContext) {
  // Without a viewport or both points, it falls back to an ordinary drag selection.
  val viewport = context[CommonDataKeys.editorViewport] ?: return selectToTarget(context)
  val from = context[CommonDataKeys.originPoint] ?: return selectToTarget(context)
  val to = context[CommonDataKeys.targetPoint] ?: return selectToTarget(context)
  val top = minOf(from.y, to.y)
  val bottom = maxOf(from.y, to.y)
  // Each text chunk whose line band, from its top to its top plus the line height, meets the
  // vertical span gives one caret.
  val positions = viewport.textChunks.values
    .filter { it.position.y + viewport.lineHeight > top && it.position.y <= bottom }
    .map { chunk ->
      val start = viewport.pointToOffset(DpOffset(from.x, chunk.position.y)).offset
      val end = viewport.pointToOffset(DpOffset(to.x, chunk.position.y)).offset
      // The caret sits at the target column and selects between the two columns in either
      // direction. An origin column at offset 12 and a target at offset 5 give a caret at 5
      // selecting 5..12.
      CaretPosition(end, minOf(start, end), maxOf(start, end))
    }
  // If no chunk lies in the span, the carets stay as they were.
  if (positions.isEmpty()) return
  // Dragging down makes the caret of the last chunk in the list primary, and dragging up the
  // first. Caret ids are the list indices, starting from 0.
  val last = if (to.y >= from.y) positions.last() else positions.first()
  multiCaret = MultiCaret(positions.mapIndexed { i, p -> Caret(p, i.toLong()) }, positions.indexOf(last))
}

/** The actions of a focused editor: caret placement and selection by mouse, the clipboard, closing its popups. */
private fun editorActions(clipboard: ClipboardManager): List<Action> = listOf(
  editAction(CommonTrigger.SetCaret) { context ->
    val target = context[TargetOffsetKey]?.rebaseOrNull(document) ?: return@editAction
    // In add-caret mode the click adds an empty caret at the target, which becomes primary,
    // instead of moving the existing carets.
    if (context[AddCaretModeKey] == true) {
      addCarets(listOf(CaretPosition(target, target, target)))
    } else {
      setCaret(target, kind = context.scrollKind())
    }
  },
  editAction(CommonTrigger.SetCaretWithSelection) { selectToTarget(it) },
  editAction(CommonTrigger.SelectRectangle) { selectRectangle(it) },
  editAction(CommonTrigger.SelectWord) { selectWord(kind = it.scrollKind()) },
  editAction(CommonTrigger.SelectLine) { selectLine(kind = it.scrollKind()) },
  editAction(CommonTrigger.Copy) { selectedText().takeIf { it.isNotEmpty() }?.let { clipboard.setText(AnnotatedString(it)) } },
  editAction(CommonTrigger.Cut) {
    // Cut needs a non-empty selection and a writable editor; the copied text is then removed by
    // typing an empty string over the selection.
    selectedText().takeIf { it.isNotEmpty() && writable }?.let {
      clipboard.setText(AnnotatedString(it))
      typeText("")
    }
  },
  editAction(CommonTrigger.Paste) { clipboard.getText()?.let { typeText(it.text) } },
  buildAction(ActionId("editor.popup.close"), "Close Popup") {
    shortcut(CommonTrigger.Cancel)
    shortcut(CommonTrigger.ClosePopup)
    // This action is available only when a popup is in the context, and the popup's onCancel
    // decides whether the key is consumed.
    val popup = required(EditorPopupDataKey)
    callback { invocation -> if (invocation[popup].onCancel()) stop() else Propagate.CONTINUE }
  },
  buildAction(FleetActionIds.TerminalPasteFromClipboard.id, "Paste") {
    // Has no shortcut of its own; it pastes at the carets with the scroll kind from the context
    // and always stops.
    val model = required(CommonDataKeys.editorModel)
    callback { invocation ->
      clipboard.getText()?.let { text -> invocation[model].mutate { typeText(text.text, invocation.context.scrollKind()) } }
      stop()
    }
  },
)

/**
 * Counts the presses of a multi-click into the drag state: a press soon after the previous one,
 * near it, counts one more (up to a triple click, then it starts again).
 */
@Composable
internal fun onPressedHandler(dragStateCell: StateCell<EditorDragState>): HandlerScope.(PointerInputChange) -> Unit =
  remember(dragStateCell) { ClickCounter(dragStateCell) }

private class ClickCounter(private val dragStateCell: StateCell<EditorDragState>) : (HandlerScope, PointerInputChange) -> Unit {
  private var last: PointerInputChange? = null
  /**
   * The desktop's multi-click interval, or 500 ms when the desktop gives none.
   */
  private val interval = (Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval") as? Int)?.toLong() ?: 500L

  override fun invoke(scope: HandlerScope, press: PointerInputChange) {
    val previous = last
    // A press counts as a repeat when it comes within the interval and at most MultiClickSlop
    // pixels from the last press.
    val again = previous != null && press.uptimeMillis - previous.uptimeMillis <= interval &&
      (press.position - previous.position).getDistance() <= MultiClickSlop
    // Counts cycle 1, 2, 3, 1: after a count of 3, a fourth quick press gives 3 % 3 + 1 = 1.
    val count = if (again) dragStateCell.readNonReactive().clickCount % 3 + 1 else 1
    // Every press is remembered, so the next one is compared with this one even when this press
    // started a new count.
    last = press
    dragStateCell.update { it.copy(clickCount = count) }
  }
}

/** How far apart, in pixels, the presses of a multi-click may be. */
private const val MultiClickSlop = 8f

/** On the release of a double click selects the word, of a triple click the line. */
internal fun onReleasedHandler(dragStateCell: StateCell<EditorDragState>): HandlerScope.(PointerInputChange) -> Unit = { release ->
  when (dragStateCell.readNonReactive().clickCount) {
    // A count of 1 matches neither branch, so a single click does nothing on release; the handler
    // is created anew for each release.
    2 -> EditorSelectWordHandler(dragStateCell)(this, release)
    3 -> EditorSelectLineHandler(dragStateCell)(this, release)
  }
}

/** Marks the editor hovered when the pointer enters it. */
internal fun enterHandler(editorHoverState: androidx.compose.runtime.MutableState<Boolean>): AwaitPointerEventScope.(PointerEvent) -> Unit =
  { editorHoverState.value = true }

/** Drops the hover data when the editor scrolls under the pointer. */
internal fun scrollHandler(hoverDataState: StateCell<EditorHoverData?>): AwaitPointerEventScope.(PointerEvent) -> Unit =
  { hoverDataState.update(ClearHoverData) }

/** [Offset] in pixels as dp. */
context(density: Density)
internal fun Offset.toDpOffset(): DpOffset = with(density) { DpOffset(x.toDp(), y.toDp()) }

/**
 * The context-parameter version above has the same JVM signature, a Density followed by an Offset,
 * so this one gets its own JVM name.
 */
@JvmName("toDpOffsetOf")
internal fun Density.toDpOffset(offset: Offset): DpOffset = DpOffset(offset.x.toDp(), offset.y.toDp())

context(density: Density)
/**
 * The reverse of toDpOffset: converts dp to pixels at the context density.
 */
internal fun DpOffset.toOffset(): Offset = with(density) { Offset(x.toPx(), y.toPx()) }

context(density: Density)
internal fun Rect.toDpRect(): DpRect = with(density) { DpRect(left.toDp(), top.toDp(), right.toDp(), bottom.toDp()) }

package elnovia.ui.components.editor

import andel.editor.substring
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.util.fastFirstOrNull
import fleet.util.AtomicRef
import fleet.util.openmap.BoundedOpenMap
import elnovia.ClosureContext
import elnovia.ID
import elnovia.ElnoviaContext
import elnovia.sideEffect
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LocalScrollPreserverAnchor
import elnovia.ui.core.ScrollAnchor
import elnovia.ui.core.boundary
import elnovia.ui.core.collectLayoutBuilder
import elnovia.ui.loop.getWindowManager
import elnovia.windowManagement.extensions.getSystemSelection
import elnovia.windowManagement.extensions.setSelection

@Composable
  internal fun ElnoviaContext.collectPopupLayoutBuilder(
    editorPopup: EditorPopup,
    onHoverChange: (Boolean) -> Unit
  ): LayoutBuilder {
    return collectLayoutBuilder {
      boundary<Unit> {
        editorPopupBoundary(
          onHoverChange = onHoverChange,
          editorPopup = editorPopup
        )
      }
    }
  }

  private suspend fun AwaitPointerEventScope.awaitEnter(
    requireUnconsumed: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Main
  ) {
    while (true) {
      val event = awaitPointerEvent(pass)
      // A Move also counts as entering, so a pointer already inside is reported. Other event types
      // are skipped.
      if (event.type == PointerEventType.Enter || event.type == PointerEventType.Move) {
        if (requireUnconsumed && event.changes.all { it.isConsumed }) {
          continue
        }
        else {
          return
        }
      }
    }
  }

  internal suspend fun AwaitPointerEventScope.awaitExit(
    requireUnconsumed: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Main
  ) {
    while (true) {
      val event = awaitPointerEvent(pass)
      if (event.type == PointerEventType.Exit) {
        // An Exit while the primary button is held, as during a drag out of the area, is ignored
        // and waiting continues.
        if (!event.buttons.isPrimaryPressed) {
          if (requireUnconsumed && event.changes.all { it.isConsumed }) {
            continue
          }
          else return
        }
      }
    }
  }

  @Composable
  private fun ElnoviaContext.caretScrollPositionPreserver(
    focusState: (ClosureContext) -> FocusState,
    editorData: EditorData,
    viewport: EditorViewport,
    coordinates: AtomicRef<LayoutCoordinates>,
    monospacedFontMetrics: MonospacedFontMetrics,
    editorWidth: Dp
  ) {
    val primaryCaretPoint = offsetToXY(editorData.mainCaret.primaryCaret.offset, focusState, editorData, viewport, monospacedFontMetrics, editorWidth)
    val scrollAnchor = ScrollAnchor(
      userActionTimestamp = read(editorData.userActionTimestamp),
      point = primaryCaretPoint,
      layoutCoordinates = coordinates)
    // Without a provided anchor holder, nothing is recorded.
    getCurrent(LocalScrollPreserverAnchor)?.set(scrollAnchor)
  }

  @Composable
  internal fun ElnoviaContext.updateSystemSelection(editorData: EditorData) {
    getWindowManager().getSystemSelection()?.let { systemSelection ->
      val selectedText = editorData.text.substring(editorData.mainCaret.primaryCaret.selection)
      // Keyed on the text, so the system selection is written only when the selected text changes;
      // an empty selection leaves it as it was.
      sideEffect(selectedText) {
        if (selectedText.isNotEmpty()) {
          systemSelection.setSelection(selectedText)
        }
      }
    }
  }

  internal fun Modifier.onClickAndConsumeIfOutsideOfGutter(meta: BoundedOpenMap<EditorData, Any>, onClick: () -> Unit) = this.onPointerEvent(eventType = PointerEventType.Press) {
    // Only the first change that went down counts; onClick runs whether or not the press is later
    // consumed.
    it.changes.fastFirstOrNull { it.changedToDown() }?.let { change ->
      onClick()
      // Presses inside a known gutter width stay unconsumed for the gutter; if the gutter width is
      // unknown, the comparison is null, which is not false, so the press is consumed.
      if ((meta[GutterLayout]?.width?.let { change.position.x.toDp() < it }) != false) {
        change.consume()
      }
    }
  }

  @Composable
  fun ElnoviaContext.createEditorId() = EditorID(ID())

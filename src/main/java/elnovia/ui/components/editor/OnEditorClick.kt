/*
 * Handles a mouse press in the editor. It resets drag tracking, optionally takes keyboard focus,
 * maps the pointer position through the current viewport to a document offset and dispatches a
 * caret action for that offset. Shift without Alt/Option extends the selection; any other modifier
 * combination just moves the caret. The action context carries the editor model, the viewport,
 * add-caret awareness and the target offset captured in the original document.
 */
package elnovia.ui.components.editor

import andel.editor.Document
import andel.editor.EditorScrollKind
import andel.editor.MultiCaretData
import andel.operation.captureOffset

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density

import elnovia.ClosureContext
import elnovia.StateCell
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.performAction
import elnovia.ui.events.HandlerScope
import elnovia.ui.events.KeyboardModifiers
import elnovia.windowManagement.api.ModifierKey
import elnovia.windowManagement.extensions.ALT_OPTION
import elnovia.windowManagement.extensions.SHIFT

internal class OnEditorClick(
  private val dragStateCell: StateCell<EditorDragState>,
  private val requestFocusOnClick: Boolean,
  private val focusRequester: FocusRequester,
  private val density: Density,
  private val editorModel: EditorModel,
  private val viewportRef: (ClosureContext) -> EditorViewport,
  private val originalDocument: State<Document>
) : Function2<HandlerScope, PointerInputChange, Unit> {
  operator override fun invoke(scope: HandlerScope, press: PointerInputChange) {
    // Reset drag state on mouse down
    dragStateCell.update { EditorDragState(clickCount = it.clickCount) }

    if (requestFocusOnClick) focusRequester.requestFocus()

    // The press position arrives in pixels and is converted to Dp with the stored density before
    // the viewport resolves it to an offset.
    val offset: Long =
      viewportRef(scope).pointToOffset(density.toDpOffset(press.position)).offset
    val keyboardModifiers = KeyboardModifiers.state
    val action =
      if (keyboardModifiers.has(ModifierKey.SHIFT) &&
        !keyboardModifiers.has(ModifierKey.ALT_OPTION)) {
        CommonTrigger.SetCaretWithSelection
      } else {
        CommonTrigger.SetCaret
      }
    // The guard keeps the chunk-joining message from being built unless trace logging is on, since
    // building it resolves the viewport again.
    if (MultiCaretData.logger.isTraceEnabled)
      MultiCaretData.logger.trace {
        "Editor click, offset: $offset, point ${press.position}, textChunks: ${
          viewportRef(
            scope
          ).textChunks.values.joinToString("\n")
        }"
      }
    // The click count is passed as 1 here, and scrolling is turned off with EditorScrollKind.None.
    performAction(
      scope.actionContext
        .put(CommonDataKeys.editorModel, editorModel, CommonDataKeys.editorModel)
        .put(CommonDataKeys.editorViewport, viewportRef(scope), CommonDataKeys.editorViewport)
        .awareOfAddCaretMode()
        .withTargetOffset(originalDocument.value.captureOffset(offset))
        .withClickCount(1)
        .withScrollKind(EditorScrollKind.None),
      action
    )
  }
}

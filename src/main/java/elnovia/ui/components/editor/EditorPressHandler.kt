/*
 * Reacts to a pointer press on the editor. It optionally requests focus and converts the press
 * position to a document offset. It places a caret there unless the press lands inside an existing
 * selection, and then performs the context-menu action with that offset.
 */
package elnovia.ui.components.editor

import andel.editor.Document
import andel.editor.EditorScrollKind
import andel.operation.captureOffset
import andel.operation.rebaseOrNull
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.model.CommonDataKeys
import elnovia.model.CommonTrigger
import elnovia.model.performAction
import elnovia.ui.core.FocusNode
import elnovia.ui.core.Initiator
import elnovia.ui.events.HandlerScope

internal class EditorPressHandler(
    private val requestFocusOnClick: Boolean,
    private val focusRequester: FocusRequester,
    private val density: Density,
    private val originalDocument: State<Document>,
    private val editorModel: EditorModel,
    private val focusNode: FocusNode,
    private val viewportRef: (ClosureContext) -> EditorViewport,
    private val context: ElnoviaContext
) {
    operator fun invoke(press: PointerInputChange) {
        if(requestFocusOnClick) {
            focusRequester.requestFocus()
        }

        val viewportOffset = viewportRef(context).pointToOffset(density.toDpOffset(press.position))
        val offset = viewportOffset.offset
        // The offset is captured against the original document state and then rebased onto the
        // editor's current document. If rebasing yields null, the carets are left unchanged.
        val targetOffset = originalDocument.value.captureOffset(offset)
        val actualEditor = editorModel.editor
        val rebasedTargetOffset = targetOffset.rebaseOrNull(actualEditor.document)

        // Move the caret only when the press is outside every existing selection
        if (
            rebasedTargetOffset != null &&
            actualEditor.multiCaret.carets.none { it.selection.contains(rebasedTargetOffset) }
        ) {
            editorModel.mutate(PlaceCaretMutation(targetOffset))
        }

        // This local value shadows the constructor's context field for the rest of the method.
        val context = HandlerScope(focusNode, Initiator.MouseEvent).actionContext
        // The menu action runs on every press, whether or not a caret was placed, with a click
        // count of one and no scrolling.
        performAction(
            context.awareOfAddCaretMode()
                .withTargetOffset(targetOffset)
                .put(CommonDataKeys.originPoint, density.toDpOffset(press.position))
                .withClickCount(1)
                .withScrollKind(EditorScrollKind.None),
            CommonTrigger.ShowContextMenu
        )
    }
}

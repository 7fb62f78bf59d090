/*
 * Action and pointer handlers for an editor-backed text input. The cancel and confirm handlers are
 * applied to an ActionBuilder: each binds its trigger and, when the input is enabled, hands the
 * editor's text to the owner and stops the trigger; otherwise the trigger goes on. The enabled
 * flag is a State read when the trigger fires, so handlers built once follow later changes. A
 * mouse handler focuses the input, a placeholder wrapper calls an optional builder, and
 * triggerToShortcut formats a trigger's first key stroke.
 */
package elnovia.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.pointer.PointerInputChange

import elnovia.ElnoviaContext
import elnovia.model.ActionBuilder
import elnovia.model.CommonTrigger
import elnovia.model.Propagate
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.events.HandlerScope

/**
 * Escape in an enabled input reports the text to [onCancel] and stops there; a disabled input lets
 * the trigger go on.
 */
internal class TextInputCancelHandler(
  private val currentEnabled: State<Boolean>,
  private val onCancel: (HandlerScope, String) -> Unit,
  private val editorModel: EditorModel,
) : (ActionBuilder) -> Unit {
  override fun invoke(builder: ActionBuilder) {
    builder.shortcut(CommonTrigger.Cancel)
    // The callback returns stop()'s result or Propagate.CONTINUE, and that decides whether the
    // trigger goes on.
    builder.callback { invocation ->
      if (currentEnabled.value) {
        // The handler scope is built from the focus node and initiator of the invocation's
        // context.
        onCancel(HandlerScope(invocation.context.focusNode, invocation.context.initiator), editorModel.content)
        builder.stop()
      }
      else Propagate.CONTINUE
    }
  }
}

/**
 * Enter in an enabled one-line input reports the text to [onConfirm] and stops there; in a
 * multi-line editor Enter goes on to insert a line break.
 */
internal class TextInputConfirmHandler(
  private val currentEnabled: State<Boolean>,
  private val onConfirm: (HandlerScope, String) -> Unit,
  private val editorModel: EditorModel,
) : (ActionBuilder) -> Unit {
  override fun invoke(builder: ActionBuilder) {
    builder.shortcut(CommonTrigger.Confirm)
    builder.callback { invocation ->
      if (currentEnabled.value && editorModel.editor.oneLine) {
        onConfirm(HandlerScope(invocation.context.focusNode, invocation.context.initiator), editorModel.content)
        builder.stop()
      }
      else Propagate.CONTINUE
    }
  }
}

/** A press anywhere in the input, padding included, focuses it; the editor places the caret. */
internal class TextInputMouseHandler(
  private val editorModel: EditorModel,
  private val focusRequester: FocusRequester,
) : (HandlerScope, PointerInputChange) -> Unit {
  override fun invoke(scope: HandlerScope, change: PointerInputChange) {
    // Requests focus on every press, whether or not the input already has focus.
    focusRequester.requestFocus()
  }
}

/** Draws the input's placeholder, if it has one, in [stateColors]. */
internal fun TextInputBoxPlaceholder(
  placeholderBuilder: TextInputPlaceholderBuilder,
  stateColors: TextInputStateColors,
): @Composable ElnoviaContext.() -> Unit = { placeholderBuilder?.invoke(this, stateColors) }

/** The keys of [trigger]'s first key stroke as shown in menus, e.g. "Ctrl+C"; null if it has none. */
fun triggerToShortcut(trigger: CommonTrigger): String? = trigger.keys.firstOrNull()?.let { stroke ->
  listOfNotNull(
    "Ctrl".takeIf { stroke.ctrl },
    "Alt".takeIf { stroke.alt },
    "Shift".takeIf { stroke.shift },
    java.awt.event.KeyEvent.getKeyText(stroke.key.nativeKeyCode),
  ).joinToString("+")
}

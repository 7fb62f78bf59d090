/*
 * Types a text input is configured with: its style and per-state colours, the line mode, the model
 * that ties an editor state cell to callbacks, and the action ids it answers to. TextInputStyle
 * holds TextInputColors, which picks one TextInputStateColors set for each state (default,
 * disabled, focused, hovered). The placeholder builder receives the set for the current state.
 * TextInputModel.editorCell is a lens onto the editor inside the model's state, so a write through
 * it copies the surrounding TextInputData with only the editor replaced.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

import andel.editor.SimpleEditorState

import fleet.compose.foundation.input.InputEvent

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.lens
import elnovia.model.ActionId
import elnovia.model.Propagate
import elnovia.model.components.TextInputData
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.editor.IEditorViewport
import elnovia.ui.components.editor.MonospacedFontMetrics
import elnovia.ui.events.HandlerScope

/**
 * Look of a text input: state colours, frame shape, inner padding, minimum size and text style.
 */
data class TextInputStyle(
  val colors: TextInputColors,
  val shape: Shape,
  val padding: PaddingValues,
  val minWidth: Dp,
  val minHeight: Dp,
  val textStyle: TextInputTextStyle,
  val hasError: Boolean = false,
  val focusRing: Boolean = true,
  val maxImageWidth: Dp? = null,
  val showIconSpacer: Boolean = false,
)

/**
 * Colours of a text input per state, plus caret, selection and focus ring.
 */
data class TextInputColors(
  val default: TextInputStateColors,
  val disabled: TextInputStateColors,
  val focused: TextInputStateColors,
  val hovered: TextInputStateColors,
  val caret: Color,
  val selection: Color,
  val focusRing: Color,
)

/**
 * One state's border, background, text and hint colours. Every state has the same four, so
 * changing state swaps the whole set.
 */
data class TextInputStateColors(
  val border: Color,
  val background: Color,
  val text: Color,
  val hint: Color,
)

enum class TextInputTextStyle { Default, DefaultMultiline, Code }

/**
 * How many lines the input shows: one, or a range from minLines to maxLines.
 */
sealed class TextInputMode {
  object OneLine : TextInputMode()
  data class MultiLine(val minLines: Int, val maxLines: Int) : TextInputMode()
  /**
   * Carries the same line bounds as MultiLine but is a separate case, so a when over the mode must
   * handle it on its own.
   */
  data class MultiSoftLine(val minLines: Int, val maxLines: Int) : TextInputMode()
}

/**
 * Text input state cell plus the callbacks the input reports to.
 */
data class TextInputModel(
  val state: StateCell<TextInputData>,
  val onInput: (HandlerScope.(String) -> Unit)? = null,
  val onCancel: (HandlerScope.(String) -> Unit)? = null,
  val onCaretMoveOrInput: (HandlerScope.(String, Long) -> Unit)? = null,
  val onConfirm: (HandlerScope.(String) -> Unit)? = null,
  val inputInterceptor: ((HandlerScope, InputEvent, EditorModel, IEditorViewport?, MonospacedFontMetrics) -> Propagate)? = null,
) {
  /** The editor state inside [state]. */
  val editorCell: StateCell<SimpleEditorState>
    get() = ElnoviaContext.lens(state, { it.editor }, { data, editor -> data.copy(editor = editor) })
}

/**
 * Each entry wraps the ActionId string it registers under, so changing a string changes which
 * action the entry matches.
 */
enum class TextInputActionIds(val id: ActionId) {
  Cancel(ActionId("text.input.cancel")),
  Confirm(ActionId("text.input.confirm")),
  ShowContextMenu(ActionId("text.input.show.context.menu")),
}

enum class DropDownActionIds(val id: ActionId) {
  Activate(ActionId("dropdown.activate")),
}

/** Where the text input's context menu was asked for: the caret offset and the click point, if any. */
internal data class ContextMenuData(val offset: Long, val originPoint: DpOffset?)

/** Optional composable slot, such as a prefix or suffix. */
typealias Ui = (@Composable ElnoviaContext.() -> Unit)?

/** Optional placeholder drawn in the colours of the input's current state. */
typealias TextInputPlaceholderBuilder = (@Composable ElnoviaContext.(TextInputStateColors) -> Unit)?

/*
 * Renders a text input's decorated editor as a composable function object over a FocusTargetScope.
 * Each composition reads the enabled, hovered and focus states, derives state colours and an
 * editor theme from them, and builds a themed copy of the editor data. It also wraps the editor
 * model so that mutations notify the input callbacks. All of this goes to TextInputBoundary inside
 * a boundary, with the input theme provided as LocalTheme.
 */
package elnovia.ui.components

import andel.editor.Editor
import andel.editor.MutableEditor
import andel.text.charSequence
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import fleet.compose.theme.ActionContextCollector
import fleet.compose.theme.LocalTheme
import kotlinx.coroutines.Job
import elnovia.memo
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.editor.LocalCaretBlinkingEnabled
import elnovia.ui.core.boundary
import elnovia.ui.core.Initiator
import elnovia.ui.events.HandlerScope

/**
 * Holds the whole input configuration and the shared enabled, hovered and focus states, which are
 * read again on each invocation rather than captured once.
 */
internal class TextInputDecorationBox(
    private val style: TextInputStyle,
    private val editorData: EditorData,
    private val onCancel: (HandlerScope.(String) -> Unit)?,
    private val onConfirm: (HandlerScope.(String) -> Unit)?,
    private val focusRequester: FocusRequester,
    private val minHeightLines: Int,
    private val maxHeightLines: Int,
    private val editorModel: EditorModel,
    private val prefixBuilder: Ui,
    private val suffixBuilder: Ui,
    private val prefixAlignment: Alignment.Vertical,
    private val placeholderBuilder: TextInputPlaceholderBuilder,
    private val suffixAlignment: Alignment.Vertical,
    private val onInput: (HandlerScope.(String) -> Unit)?,
    private val actionContextCollector: ActionContextCollector,
    private val onCaretOrInputMove: (HandlerScope.(String, offset: Long) -> Unit)?,
    private val currentEnabled: State<Boolean>,
    private val hovered: State<Boolean>,
    private val focusState: MutableState<FocusState?>
) : @Composable (FocusTargetScope) -> Unit {
    @Composable override fun invoke(decorationBox: FocusTargetScope) {
        // Reports text and primary caret changes made through the editor to the input callbacks.
        val wrappedEditorModel = object : EditorModel {
            override val editor: Editor
                get() = editorModel.editor

            // Runs f first, then compares the editor read inside the lambda with the mutated
            // receiver. A text change fires onInput and then onCaretOrInputMove. A caret-only
            // change fires just onCaretOrInputMove, and no change fires nothing. For example,
            // typing at offset 3 of "abc" to get "abcx" calls onInput("abcx") and then
            // onCaretOrInputMove("abcx", 4). Every call is tagged Initiator.KeyboardEvent,
            // whatever caused the mutation.
            override fun mutate(f: MutableEditor.() -> Unit): Job {
                return editorModel.mutate {
                    f(this)
                    val mutatedEditor = this
                    // The full text is built once, before the comparison, so it is computed even
                    // when no callback fires.
                    val newText = mutatedEditor.document.text.view().charSequence().toString()
                    when {
                        // Because when takes only the first matching branch, an edit that also
                        // moves the caret reports the caret exactly once.
                        editor.document.text != mutatedEditor.document.text -> {
                            onInput?.invoke(HandlerScope(actionContextCollector, Initiator.KeyboardEvent), newText)
                            onCaretOrInputMove?.invoke(
                                HandlerScope(actionContextCollector, Initiator.KeyboardEvent),
                                newText,
                                mutatedEditor.multiCaret.primaryCaret.offset
                            )
                        }
                        editor.multiCaret.primaryCaret.offset != mutatedEditor.multiCaret.primaryCaret.offset ->
                            onCaretOrInputMove?.invoke(
                                HandlerScope(actionContextCollector, Initiator.KeyboardEvent),
                                newText,
                                mutatedEditor.multiCaret.primaryCaret.offset
                            )
                    }
                }
            }
        }
        // Recomputed on every composition from the current state values.
        val stateColors = getStateColors(style.colors,
            currentEnabled.value,
            hovered.value,
            focusState.value
        )
        // Uses the same colours and state inputs as stateColors but goes through
        // decorationBox.memo.
        val inputTheme = decorationBox.memo {
            prepareEditorTheme(
                style.colors,
                style.textStyle,
                currentEnabled.value,
                hovered.value,
                focusState.value
            )
        }
        val isCaretBlinkingEnabled = with(decorationBox) { LocalCaretBlinkingEnabled.current }
        // The copy swaps in the input theme and a caret highlighter that honours the blinking
        // flag. The untouched editorData is also passed along separately.
        val themedEditorData = editorData.run {
            copy(
                theme = inputTheme,
                caretsHighlighter = editorCaretsHighlighterBlinking(this, isCaretBlinkingEnabled)
            )
        }
        // Content composed below sees the input theme instead of the surrounding one.
        CompositionLocalProvider(
            LocalTheme provides inputTheme
        ) {
            boundary {
                // Receives both the wrapped and the raw editor model. Only mutations made through
                // the wrapped one reach onInput and onCaretOrInputMove. The returned content is
                // invoked with the boundary scope.
                TextInputBoundary(
                    onCancel,
                    wrappedEditorModel,
                    onConfirm,
                    focusRequester,
                    style,
                    stateColors,
                    minHeightLines,
                    maxHeightLines,
                    editorModel,
                    editorData,
                    prefixBuilder,
                    suffixBuilder,
                    prefixAlignment,
                    themedEditorData,
                    placeholderBuilder,
                    suffixAlignment,
                    currentEnabled,
                    focusState,
                    decorationBox
                )(this)
            }
        }
    }
}

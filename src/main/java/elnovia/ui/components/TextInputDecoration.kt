/*
 * Builds one modifier chain for a text input and lays out the input's segments inside it. Cancel
 * and confirm actions are attached only when their callbacks are non-null, while the insert-space
 * action is always attached. The chain then adds a text pointer icon, a mouse-down handler built
 * from the model and focus requester, and minimum size bounds. It also adds an optional focus
 * ring, a surface coloured by stateColors, line-based height bounds and test data. The chain is
 * applied through context.withModifier around TextInputLayoutContent. Because currentEnabled and
 * focusState are read during composition, changes to either state recompose this content.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import fleet.compose.foundation.contextActions
import fleet.compose.foundation.overrideContextActions
import fleet.compose.theme.surface
import fleet.compose.theme.testData
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.focusRing


import elnovia.ElnoviaContext
import elnovia.model.buildAction
import elnovia.ui.withModifier
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel
import elnovia.ui.components.editor.createInsertSpaceAction
import elnovia.ui.components.editor.editorLineHeight
import elnovia.ui.core.focusNode
import elnovia.ui.events.HandlerScope

// Box content of the text input: attaches the cancel/confirm/insert-space actions, pointer handling,
// sizing, focus ring, surface and test data, then lays out the input segments inside that modifier.
internal class TextInputDecoration(
    private val onCancel: ((HandlerScope, String) -> Unit)?,
    private val onConfirm: ((HandlerScope, String) -> Unit)?,
    private val wrappedEditorModel: EditorModel,
    private val focusRequester: FocusRequester,
    private val style: TextInputStyle,
    private val stateColors: TextInputStateColors,
    private val minHeightLines: Int,
    private val maxHeightLines: Int,
    private val editorModel: EditorModel,
    private val editorData: EditorData,
    private val prefixBuilder: (@Composable (ElnoviaContext) -> Unit)?,
    private val suffixBuilder: (@Composable (ElnoviaContext) -> Unit)?,
    private val prefixAlignment: Alignment.Vertical,
    private val themedEditorData: EditorData,
    private val placeholderBuilder: (@Composable (ElnoviaContext, TextInputStateColors) -> Unit)?,
    private val suffixAlignment: Alignment.Vertical,
    private val currentEnabled: State<Boolean>,
    private val focusState: MutableState<FocusState?>,
    private val decorationBox: FocusTargetScope,
) : @Composable (BoxScope) -> Unit {

    /**
     * The box receiver is used only at the end, to size the blocking overlay to its parent. For
     * that reason this must run as content of a Box, which TextInputBoundary provides.
     */
    @Composable override fun invoke(box: BoxScope) {
        // Spacing handed to TextInputLayoutContent for the gaps between segments.
        val segmentGap = 4.dp
        // Fixed rather than read from the context, so TextInputLayoutContent always receives
        // left-to-right.
        val layoutDirection = LayoutDirection.Ltr
        // The FocusTargetScope is used as an ElnoviaContext. It supplies the editor line height,
        // the focus node recorded in test data and the target of withModifier below.
        val context: ElnoviaContext = decorationBox
        // Line height converts the line counts into the Dp height bounds used in heightIn.
        val lineHeight = context.editorLineHeight()

        // Modifiers take effect in the order written, so moving an element changes what wraps
        // what. The insert-space action receives currentEnabled.value as captured at composition,
        // whereas the cancel and confirm handlers receive the State object itself. Height is
        // bounded by lines plus vertical padding. For example, with 1 and 3 lines, a line height
        // of 20.dp and 8.dp padding top and bottom, heightIn gets 36.dp minimum and 76.dp maximum.
        val decorated = Modifier
            .let { modifier ->
                val onCancel = onCancel
                // Copying the property into a local val allows the smart cast to non-null. When
                // the callback is null, no Cancel action is registered.
                if (onCancel != null) {
                    // TextInputCancelHandler receives the callback together with
                    // wrappedEditorModel, which is the model used everywhere else except test
                    // data.
                    modifier.contextActions(
                        buildAction(
                            TextInputActionIds.Cancel.id,
                            "TextInput Cancel",
                            TextInputCancelHandler(currentEnabled, onCancel, wrappedEditorModel),
                        )
                    )
                } else modifier
            }
            .let { modifier ->
                val onConfirm = onConfirm
                // When onConfirm is null, the chain is passed on unchanged and no Confirm action
                // exists.
                if (onConfirm != null) {
                    // Confirm is registered through overrideContextActions, whereas Cancel and
                    // insert-space use contextActions.
                    modifier.overrideContextActions(
                        buildAction(
                            TextInputActionIds.Confirm.id,
                            "TextInput Confirm",
                            TextInputConfirmHandler(currentEnabled, onConfirm, wrappedEditorModel),
                        )
                    )
                } else modifier
            }
            .contextActions(createInsertSpaceAction(currentEnabled.value))
            .pointerHoverIcon(PointerIcon.Text)
            .mouseInput(onMouseDown = TextInputMouseHandler(wrappedEditorModel, focusRequester))
            .sizeIn(style.minWidth, style.minHeight)
            .let { modifier ->
                // The focus ring is only drawn for enabled inputs whose style asks for it.
                if (style.focusRing && currentEnabled.value) {
                    // A null focusState, before any focus event has been reported, counts as not
                    // focused, so no ring is shown.
                    modifier.focusRing(focusState.value?.isFocused ?: false, style.shape, style.colors.focusRing)
                } else modifier
            }
            .surface(
                color = stateColors.background,
                thickness = Thickness.regular,
                borderColor = stateColors.border,
                shape = style.shape,
            )
            .heightIn(
                minHeightLines * lineHeight + style.padding.calculateTopPadding() + style.padding.calculateBottomPadding(),
                maxHeightLines * lineHeight + style.padding.calculateTopPadding() + style.padding.calculateBottomPadding(),
            )
            .testData(TEXT_INPUT_FOCUS_REF_TEST_KEY, context.focusNode)
            .testData(TEXT_INPUT_EDITOR_MODEL, editorModel)
            .testData(TEXT_INPUT_EDITOR_DATA, editorData)
            .testData(TEXT_INPUT_FOCUS_REQUESTER, focusRequester)
            .testData(TEXT_INPUT_FOCUS_STATE, focusState.value?.isFocused ?: false)

        // The finished chain is handed to the context together with the segment layout, rather
        // than being applied directly to a Compose layout here.
        context.withModifier(
            decorated,
        ) {
            // Arguments are positional, so their order must match TextInputLayoutContent's
            // parameter order. Note that the fixed Ltr direction and the 4.dp gap sit in the
            // middle of the list.
            TextInputLayoutContent(
                prefixBuilder,
                suffixBuilder,
                style,
                layoutDirection,
                prefixAlignment,
                wrappedEditorModel,
                themedEditorData,
                segmentGap,
                placeholderBuilder,
                stateColors,
                suffixAlignment,
                decorationBox,
            )(this)
        }

        // A disabled input swallows mouse events over its whole area.
        if (!currentEnabled.value) {
            // The overlay is emitted after the content, so it is drawn on top. matchParentSize
            // gives it the size of the Box as measured from the other children.
            Box(with(box) { Modifier.matchParentSize() }.mouseBlocker())
        }
    }
}

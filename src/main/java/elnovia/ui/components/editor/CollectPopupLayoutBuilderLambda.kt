/*
 * Renders an editor popup's content inside an ElnoviaContext and wraps it with hover tracking,
 * focus handling and pointer input. The hover flag and the focus requester are remembered across
 * recompositions. The hover effect and the pointer-input handlers share them. The focus modifier
 * is chosen from the popup's focus policy and chained last, before PopupContentLambda draws the
 * content.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import fleet.compose.foundation.autoFocus
import fleet.compose.foundation.focusData
import fleet.compose.foundation.nonFocusable
import elnovia.ElnoviaContext
import elnovia.ui.withModifier
import elnovia.ui.components.PopupFocusPolicy
import elnovia.ui.core.focusLayerRoot

internal class CollectPopupLayoutBuilderLambda(
    private val onHoverChange: (Boolean) -> Unit,
    private val editorPopup: EditorPopup,
) : @Composable (ElnoviaContext) -> Unit {
    @Composable override fun invoke(context: ElnoviaContext) {
        // Keeps the latest callback readable from the effect and the hover handler, which are
        // keyed on Unit and so never restart on recomposition.
        val currentOnHoverChange =
            rememberUpdatedState(
                onHoverChange,
            )
        // Hover state of the popup, reported through onHoverChange.
        val isHovered =
            remember {
                mutableStateOf(false)
            }
        // Keyed on Unit: set up once when the popup enters composition and disposed when it
        // leaves.
        DisposableEffect(Unit, HoverEffectLambda(isHovered, currentOnHoverChange))
        // Focus requester attached to the popup content.
        val focusRequester =
            remember {
                FocusRequester()
            }
        val focusModifier =
            if (editorPopup.focusBehavior == PopupFocusPolicy.NonFocusable) {
                Modifier.focusData(NonFocusableFocusModifierLambda(editorPopup)).nonFocusable()
            } else {
                Modifier
                    .autoFocus()
                    .focusLayerRoot(
                        editorPopup.focusBehavior == PopupFocusPolicy.Modal,
                        editorPopup.key,
                        FocusLayerRootLambda(editorPopup),
                    ).focusData(FocusDataModifierLambda(editorPopup))
            }
        context.withModifier(
            Modifier
                .focusRequester(focusRequester)
                .pointerInput(
                    focusRequester,
                    FocusRequesterPointerInputLambda(focusRequester),
                ).pointerInput(
                    Unit,
                    HoverPointerInputLambda(isHovered, currentOnHoverChange),
                ).then(focusModifier),
            PopupContentLambda(editorPopup),
        )
    }
}

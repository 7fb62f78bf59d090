/*
 * Renders the editor alone, at full width inside a Box, using the style's padding unchanged as its
 * content padding. An instance serves directly as the Box's composable content.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import elnovia.ElnoviaContext
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel

internal class TextInputBoxContent(
    val decorationBox: FocusTargetScope,
    val wrappedEditorModel: EditorModel,
    val themedEditorData: EditorData,
    val style: TextInputStyle,
    val placeholderBuilder: (@Composable ElnoviaContext.(TextInputStateColors) -> Unit)?,
    val stateColors: TextInputStateColors,
): @Composable (BoxScope) -> Unit {
    @Composable override fun invoke(box: BoxScope) {
        // InnerTextInputContent runs with decorationBox as its FocusTargetScope receiver. The
        // BoxScope argument is not read.
        with(decorationBox){
            InnerTextInputContent(
                wrappedEditorModel,
                themedEditorData,
                style.padding,
                placeholderBuilder = TextInputBoxPlaceholder(placeholderBuilder, stateColors),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

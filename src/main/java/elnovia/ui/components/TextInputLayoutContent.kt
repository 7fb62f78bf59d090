/*
 * Picks the text input's layout from whether any side content exists. With a prefix or suffix
 * builder it composes a Row through TextInputRowContent; with neither it composes a Box through
 * TextInputBoxContent. Every constructor value is passed through unchanged to whichever content
 * class is chosen. In the Box case the alignments, segment gap and layout direction go unused. The
 * context argument of invoke is not read, and the chosen content class is built anew on each
 * composition and invoked at once with the Row or Box scope.
 */
package elnovia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import elnovia.ElnoviaContext
import elnovia.ui.components.editor.EditorData
import elnovia.ui.components.editor.EditorModel

internal class TextInputLayoutContent(
    val prefixBuilder: (@Composable ElnoviaContext.() -> Unit)?,
    val suffixBuilder: (@Composable ElnoviaContext.() -> Unit)?,
    val style: TextInputStyle,
    val layoutDirection: LayoutDirection,
    val prefixAlignment: Alignment.Vertical,
    val wrappedEditorModel: EditorModel,
    val themedEditorData: EditorData,
    val segmentGap: Dp,
    val placeholderBuilder: (@Composable ElnoviaContext.(TextInputStateColors) -> Unit)?,
    val stateColors: TextInputStateColors,
    val suffixAlignment: Alignment.Vertical,
    val decorationBox: FocusTargetScope,
): @Composable (ElnoviaContext) -> Unit {
    @Composable override fun invoke(context: ElnoviaContext) {
        // One side builder is enough for the Row path. A suffix with no prefix still gives a Row,
        // and the missing side then gets the style padding instead of the gap.
        if (prefixBuilder != null || suffixBuilder != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                content = { TextInputRowContent(
                    prefixBuilder = prefixBuilder,
                    style = style,
                    layoutDirection = layoutDirection,
                    prefixAlignment = prefixAlignment,
                    decorationBox = decorationBox,
                    wrappedEditorModel = wrappedEditorModel,
                    themedEditorData = themedEditorData,
                    segmentGap = segmentGap,
                    suffixBuilder = suffixBuilder,
                    placeholderBuilder = placeholderBuilder,
                    stateColors = stateColors,
                    suffixAlignment = suffixAlignment,
                )(this) }
            )
        } else {
            // Without side content the editor is centered vertically and started at the start edge
            // of the Box.
            Box(
                contentAlignment = Alignment.CenterStart,
                content = { TextInputBoxContent(
                    decorationBox = decorationBox,
                    wrappedEditorModel = wrappedEditorModel,
                    themedEditorData = themedEditorData,
                    style = style,
                    placeholderBuilder = placeholderBuilder,
                    stateColors = stateColors,
                )(this) }
            )
        }
    }

}

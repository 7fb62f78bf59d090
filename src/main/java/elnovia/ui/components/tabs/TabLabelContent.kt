/*
 * Supplies a tab label as a composable function object that draws a fixed name as text, using the
 * caller's colours and text spec.
 */
package elnovia.ui.components.tabs

import fleet.compose.theme.components.UiText
import fleet.compose.theme.text.TextSpec
import androidx.compose.runtime.Composable
import elnovia.ElnoviaContext

internal class TabLabelContent(
    private val name: String,
) : @Composable (ElnoviaContext, TabStateColors, TextSpec, TabState) -> Unit {
    @Composable override fun invoke(
        context: ElnoviaContext,
        colors: TabStateColors,
        textSpec: TextSpec,
        state: TabState,
    ) {
        // Text colour comes only from colors.text, so any colour that depends on the tab's state
        // has to be chosen by the caller before it is passed in.
        context.UiText(
            text = name,
            color = colors.text,
            spec = textSpec,
        )
    }
}

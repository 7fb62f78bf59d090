package elnovia.ui.components.tabs

import fleet.compose.theme.components.UiText
import fleet.compose.theme.text.TextSpec
import kotlin.jvm.functions.Function4
import elnovia.ElnoviaContext

/**
 * Tab label renderer whose text is always name; color comes from colors.text and styling from
 * textSpec.
 */
internal class TabLabelContent(
    private val name: String,
) : Function4<ElnoviaContext, TabStateColors, TextSpec, TabState, Unit> {
    override fun invoke(
        tab: ElnoviaContext,
        colors: TabStateColors,
        textSpec: TextSpec,
        state: TabState,
    ) {
        tab.UiText(
            text = name,
            color = colors.text,
            spec = textSpec,
        )
    }
}

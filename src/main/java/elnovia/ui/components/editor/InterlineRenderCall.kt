package elnovia.ui.components.editor

import andel.lines.Interline
import androidx.compose.runtime.Composable
import fleet.util.openmap.BoundedOpenMap
import elnovia.ElnoviaContext

/**
 * Class-backed `ElnoviaContext.() -> Unit` that calls the interline renderer
 * with the captured interline and editor data meta.
 */
internal class InterlineRenderCall(
    private val renderer: @Composable ElnoviaContext.(Interline, BoundedOpenMap<EditorData, Any>) -> Unit,
    private val interline: Interline,
    private val editorDataMeta: BoundedOpenMap<EditorData, Any>,
) : @Composable (ElnoviaContext) -> Unit {
    /**
     * The context becomes the renderer's extension receiver, and the interline and meta are the ones
     * captured at construction.
     */
    @Composable override fun invoke(context: ElnoviaContext) {
        renderer(context, interline, editorDataMeta)
    }
}

/*
 * Composable mapping that pairs each viewport interline with a layout builder, keeping the
 * interlines' order. For every interline it enters a state scope keyed by the interline id,
 * collects a builder, then exits that scope.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.Composable
import fleet.compose.theme.density
import elnovia.ElnoviaContext
import elnovia.impl.enterScope
import elnovia.impl.exitScope
import elnovia.ui.core.LayoutBuilder

internal class InterlinesWithLayouts(
    private val editorViewport: EditorViewport,
    private val editorData: EditorData,
    private val width: Int,
) : @Composable (ElnoviaContext) -> List<Pair<InterlineWidget, LayoutBuilder>> {

    @Composable override fun invoke(context: ElnoviaContext): List<Pair<InterlineWidget, LayoutBuilder>> =
        editorViewport.interlines.map {
            // Each interline is laid out in its own scope keyed by its id.
            context.elnoviaState?.enterScope(it.id)
            // Editor metadata is copied to a mutable map, given a minimum width and the viewport
            // line height, then made persistent again, e.g. width 300 px at density 1.5 gives 200
            // dp.
            val builder = context.collectInterlineLayoutBuilder(editorData.meta.mutable().apply { set(EditorMinWidthKey, with(context.density) { width.toDp() }) }
                .apply { set(EditorLineHeightKey, editorViewport.lineHeight) }.persistent(), it.interline, editorData.interlineRenderer)
            context.elnoviaState?.exitScope()
            it to builder
        }
}

package elnovia.ui.components.editor

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// Renders the editor's empty state inside a box.
internal class EmptyStateLambda(
    private val editorData: EditorData
) : @Composable (BoxScope) -> Unit {
    @Composable override fun invoke(boxScope: BoxScope) {
        // The renderer also gets the editor metadata, so the empty state can depend on it.
        editorData.emptyStateRenderer(boxScope, editorData.meta)
    }
}

package elnovia.ui.components.editor

import elnovia.ui.core.OverlayData
import elnovia.ui.core.PlacementContext

// Empty placement for the main overlay host when no popup targets it.
internal object EditorOverlayLambda : Function2<PlacementContext, OverlayData, Unit> {
    /**
     * Places nothing, so the main host gets an editor overlay that draws no popup.
     */
    override fun invoke(context: PlacementContext, overlayData: OverlayData) {
    }
}

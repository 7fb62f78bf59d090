/*
 * Reads the editor drag state from its cell through the context and discards the value.
 */
package elnovia.ui.components.editor

import elnovia.ElnoviaContext
import elnovia.StateCell

internal class EditorPointerInputModifierLambda(
    private val dragStateCell: StateCell<EditorDragState>,
) : Function1<ElnoviaContext, Unit> {
    override fun invoke(context: ElnoviaContext) {
        context.read<EditorDragState>(dragStateCell)
    }
}

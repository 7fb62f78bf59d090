/*
 * Creates a transparent focus node for interlines beneath the given parent, carrying the inner
 * editor's debug location for diagnostics.
 */
package elnovia.ui.components.editor

import elnovia.ui.core.DebugLocation
import elnovia.ui.core.FocusNode

internal object TransparentInterlinesNode : (FocusNode) -> FocusNode.Transparent {

    override fun invoke(parent: FocusNode): FocusNode.Transparent = FocusNode.Transparent(
        parent,
        "transparentInterlinesNode",
        DebugLocation("elnovia.ui.components.editor.InnerEditor")
    )
}

/*
 * Creates a transparent input-method focus node under the given parent, tagged with the inner
 * editor's debug location.
 */
package elnovia.ui.components.editor

import elnovia.ui.core.DebugLocation
import elnovia.ui.core.FocusNode

internal object InputMethodFocusNode : (FocusNode) -> FocusNode.Transparent {

    override fun invoke(parent: FocusNode): FocusNode.Transparent = FocusNode.Transparent(
        parent,
        "inputMethodFocusNode",
        DebugLocation("elnovia.ui.components.editor.InnerEditor")
    )
}

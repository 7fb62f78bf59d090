/*
 * Hover-data updater that discards whatever value it receives, returning null.
 */
package elnovia.ui.components.editor

internal object ClearHoverData : (EditorHoverData?) -> EditorHoverData? {

    override fun invoke(hoverData: EditorHoverData?): EditorHoverData? = null
}

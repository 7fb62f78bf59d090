/*
 * A no-op callback, used as the overlay focus node's debug location.
 */
package elnovia.ui.components.editor

internal object EditorOverlayDebugLambda : Function0<Unit> {
    override operator fun invoke() {
    }
}

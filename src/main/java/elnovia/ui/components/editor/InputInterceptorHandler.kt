/*
 * Adapter that turns the optional five-argument interceptor into a two-argument input handler by
 * supplying the editor model, font metrics and viewport.
 */
package elnovia.ui.components.editor

import fleet.compose.foundation.input.InputEvent

import elnovia.Storage
import elnovia.model.Propagate
import elnovia.ui.events.HandlerScope

internal class InputInterceptorHandler(val inputInterceptor: ((HandlerScope, InputEvent, EditorModel, IEditorViewport, MonospacedFontMetrics) -> Propagate)?, val editorModel: EditorModel, val viewportRef: Storage<EditorViewport>, val monospacedFontMetrics: MonospacedFontMetrics) : (HandlerScope, InputEvent) -> Propagate {
    override fun invoke(handlerScope: HandlerScope, inputEvent: InputEvent): Propagate {
        // Interceptor and viewport must both be non-null when this runs.
        return inputInterceptor!!(handlerScope, inputEvent, editorModel, viewportRef.value!!, monospacedFontMetrics)
    }
}

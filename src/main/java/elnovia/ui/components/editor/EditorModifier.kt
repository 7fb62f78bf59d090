/*
 * Builds the modifier chain for the editor's layout node. The node is sized from a pixel size
 * converted to dp through the context density. Its global layout coordinates are recorded into
 * both a Compose state and an atomic reference, and that state is exposed as test data. The chain
 * then optionally installs an input-interceptor handler and ends by overriding focus data built
 * from the inner editor, the editor model and the viewport storage.
 */
package elnovia.ui.components.editor

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import fleet.compose.foundation.input.InputEvent
import fleet.compose.foundation.input.overrideInputHandler
import fleet.compose.foundation.overrideFocusData
import fleet.compose.theme.density
import fleet.compose.theme.testData
import fleet.util.AtomicRef
import elnovia.ElnoviaContext
import elnovia.Storage
import elnovia.model.Propagate
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.events.HandlerScope

internal class EditorModifier(
    private val coordinates: MutableState<LayoutCoordinates?>,
    private val coordinatesRef: AtomicRef<LayoutCoordinates?>,
    private val inputInterceptor: ((
        scope: HandlerScope,
        e: InputEvent,
        editorModel: EditorModel,
        editorViewport: IEditorViewport,
        monospacedFontMetrics: MonospacedFontMetrics
    ) -> Propagate)?,
    private val innerEditor: FocusTargetScope,
    private val editorModel: EditorModel,
    private val viewportRef: Storage<EditorViewport>,
    private val size: IntSize,
    private val monospacedFontMetrics: MonospacedFontMetrics,
) : @Composable (ElnoviaContext) -> Modifier {

    /**
     * Converting through density keeps the node at exactly the given pixels, e.g. 200 px at
     * density 2 becomes 100 dp.
     */
    @Composable override fun invoke(context: ElnoviaContext): Modifier = Modifier.size(with(context.density) { size.toSize().toDpSize() })
        .onGloballyPositioned(CoordinatesRecorder(coordinates, coordinatesRef))
        .testData(EDITOR_LAYOUT_CORD_TEST_KEY, coordinates)
        .let {
            // The interceptor only sees input while the editor is focused.
            if (inputInterceptor != null && innerEditor.focusState?.isFocused == true) {
                it.overrideInputHandler(InputInterceptorHandler(inputInterceptor, editorModel, viewportRef, monospacedFontMetrics))
            } else {
                // With no interceptor, or without focus, the chain passes through unchanged.
                it
            }
        }
        .overrideFocusData(FocusDataProvider(innerEditor, editorModel, viewportRef))
}

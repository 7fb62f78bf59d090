/*
 * Renders the content of a filtered list for one scroll target and ties scrolling to item
 * positions. On each composition, invoke builds a scroll-command lens over the model's state and
 * runs the supplied algorithm to get a function from item index to Rect. It stores that function
 * in remembered state, where both the focus-data override and setupScrollCommand read it. The
 * algorithm call must therefore run before setupScrollCommand. A remembered flag is cleared on
 * disposal so the item position callback can tell that the list has left composition.
 */
package elnovia.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity

import fleet.compose.foundation.overrideFocusData
import fleet.compose.theme.components.ScrollTarget
import fleet.compose.theme.testData

import elnovia.ElnoviaContext
import elnovia.lens
import elnovia.memo
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.focusState
import elnovia.ui.withModifier
import elnovia.windowManagement.api.Window

/**
 * List content for a given [ScrollTarget].
 *
 * It performs the following responsibilities:
 * 1. Sets up the scroll command.
 * 2. Computes the item vertical positions used for scrolling calculations.
 * 3. Selects the first item when needed.
 */
internal class ScrollTargetHandler(
    private val context: ElnoviaContext,
    private val filteredListModel: ListModel<*>,
    private val algorithm: @Composable ElnoviaContext.(itemCount: Int?, getItemPosition: (Int) -> ItemPosition) -> (Int?) -> Rect,
    private val listActions: ListActions,
    private val window: Window?,
    private val containerHeight: (() -> Int)?,
    private val focusTargetScope: FocusTargetScope,
) : @Composable (ScrollTarget) -> Unit {
    @Composable override fun invoke(scrollTarget: ScrollTarget) {
        with(context) {
            val scrollCommandState = lens(
                filteredListModel.state,
                { it.scrollCommand },
                { state, scrollCommand -> state.copy(scrollCommand = scrollCommand) }
            )
            // Starts as null, so the non-null assertion passed to setupScrollCommand holds only
            // because the algorithm result is assigned earlier in the same composition.
            var itemVerticalPositionFnState by remember { mutableStateOf<((Int?) -> Rect)?>(null) }

            // Tracks whether the list is still in composition
            val stillInCompositionState = remember { mutableStateOf(true) }
            // Keyed on Unit, so the effect is set up once per entry into composition and its
            // onDispose runs only when this content leaves it.
            DisposableEffect(Unit) {
                onDispose {
                    stillInCompositionState.value = false
                }
            }

            // The focus override reads the delegated position state when the lambda runs, so it
            // can see null before the first algorithm result is stored.
            withModifier(
                Modifier
                    .testData(listModelTestDataKey, filteredListModel)
                    .overrideFocusData { focusData -> itemPositionFocusHandler(itemVerticalPositionFnState, focusData) }
            ) {
                val listFocusState = focusState()
                selectFirstItemWhenNeeded(filteredListModel)
                // True whenever the model's search data is non-null; the value goes to the
                // position callback.
                val hasSearchResults = memo { read(filteredListModel.searchData) != null }
                val nth = filteredListModel.nth

                // Gets the item count and a per-index ItemPosition callback, and returns the
                // index-to-Rect function.
                itemVerticalPositionFnState = algorithm(
                    filteredListModel.count,
                    itemPositionCallback(nth, filteredListModel, listActions, window, hasSearchResults, listFocusState, focusTargetScope, stillInCompositionState)
                )

                // Scroll offsets are worked out with the current composition's density and the
                // optional container height supplier.
                setupScrollCommand(
                    lens = scrollCommandState,
                    internalIndex = filteredListModel.index,
                    scrollTarget = scrollTarget,
                    density = LocalDensity.current,
                    nth = filteredListModel.nth,
                    getItemVerticalPosition = itemVerticalPositionFnState!!,
                    getCanvasHeight = containerHeight
                )
            }
        }
    }
}

/*
 * Callback that copies each LayoutCoordinates it receives into both a Compose MutableState and an
 * AtomicRef, keeping the two holders on the latest value.
 */
package elnovia.ui.components.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

import fleet.util.AtomicRef


internal class CoordinatesRecorder(val coordinates: MutableState<LayoutCoordinates?>, val coordinatesRef: AtomicRef<LayoutCoordinates?>) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        coordinates.value = layoutCoordinates
        coordinatesRef.set(layoutCoordinates)
    }
}

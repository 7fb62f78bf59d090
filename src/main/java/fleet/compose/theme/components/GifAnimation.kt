/*
 * Shows an animation decoded from raw bytes as a composable image that fits the layout
 * constraints. The decoded state is remembered once. Its codec size is clamped to the constraints,
 * and that pixel size drives both the frame flow cell and the box's Dp size. The latest frame read
 * from the cell is drawn, and nothing is drawn while it is null.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.toSize
import fleet.compose.theme.flowCellRestart
import elnovia.ElnoviaContext
import elnovia.ui.core.boundary

@Composable
fun ElnoviaContext.WebImage(
    modifier: Modifier = Modifier,
    bytes: ByteArray,
) {
    boundary {
        // remember has no key here, so the bytes are decoded only on the first composition and
        // later changes to bytes are not re-read.
        val gifAnimation = remember {
            AnimationState.createFromBytes(bytes)
        }
        val density = LocalDensity.current
        BoxWithConstraints(
            modifier = modifier,
        ) {
            // Each axis is clamped on its own, so a 400×300 animation under a 200-pixel max width
            // becomes 200×300.
            val intSize = constraints.constrain(
                IntSize(
                    width = gifAnimation.codec.width,
                    height = gifAnimation.codec.height,
                )
            )
            val imagesFlowCell = flowCellRestart(intSize, density) {
                gifAnimation.imagesFlow()
            }
            val size = with(density) {
                intSize.toSize()
                    .toDpSize()
            }
            val image = read(imagesFlowCell)
            Box(
                modifier = Modifier.aspectRatio(gifAnimation.ratio).size(size),
                propagateMinConstraints = true,
            ) {
                if (image != null) {
                    Image(image, null)
                }
            }
        }
    }
}

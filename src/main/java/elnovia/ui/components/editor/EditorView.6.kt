package elnovia.ui.components.editor

import andel.lines.Interline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputModifier
import androidx.compose.ui.materialize
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import elnovia.ID
import elnovia.scope
import elnovia.ui.components.PopupPlace
import elnovia.ui.components.mouseBlocker
import elnovia.ui.core.EmptyLayoutNode
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LayoutThunk
import elnovia.ui.core.NodeLayoutThunk
import elnovia.ui.core.NodeWithOverlays
import elnovia.ui.core.OverlayData
import elnovia.ui.core.PlacementContext
import elnovia.ui.core.boundaryLayoutThunk
import elnovia.ui.core.performLayout
import elnovia.ui.core.rememberNode
import elnovia.ui.core.rememberUpdatedLayoutThunkState
import elnovia.ui.core.safeLayoutThunk

// Part of the editor view's file: helpers that offset, clamp and inset layout values,
// and the composables that place interline and postline widgets around the editor.

private fun DpOffset.translate(y: Dp) = copy(y = this.y + y)

private fun IntOffset.translate(y: Int): IntOffset = copy(y = this.y + y)

private fun IntOffset.coerceAtMost(maximumValue: IntOffset) = copy(x = this.x.coerceAtMost(maximumValue.x), y = this.y.coerceAtMost(maximumValue.y))

/**
 * An omitted bound leaves that side unclamped.
 */
private fun IntOffset.coerceIn(
    minimumValue: IntOffset = IntOffset(Int.MIN_VALUE, Int.MIN_VALUE),
    maximumValue: IntOffset = IntOffset(Int.MAX_VALUE, Int.MAX_VALUE)
) = copy(
    x = this.x.coerceIn(minimumValue.x, maximumValue.x),
    y = this.y.coerceIn(minimumValue.y, maximumValue.y))

/**
 * Shrinks the rect on the popup's side by the popup's width or height.
 */
private fun IntRect.insetFor(
    place: PopupPlace,
    popup: LayoutThunk
) =
    when (place) {
        PopupPlace.Left -> copy(left = left + popup.width)
        PopupPlace.Top -> copy(top = top + popup.height)
        PopupPlace.Right -> copy(right = right - popup.width)
        PopupPlace.Bottom -> copy(bottom = bottom - popup.height)
    }

@Composable
private fun PlacementContext.placeInterlines(
    interlines: List<Pair<InterlineWidget, LayoutBuilder>>,
    getConstraints: (InterlineWidget) -> Constraints) {

    for ((interlineWidget, layoutBuilder) in interlines) {
        val constraints = getConstraints(interlineWidget)
        val layoutThunk = performLayout(layoutBuilder, constraints)
        val interlineOrigin = IntOffset(interlineWidget.left, interlineWidget.top)
        if (!interlineWidget.interline.propagateEvents) {
            // An empty node under the interline that swallows mouse events
            val eventStopperId = ID()
            // Keyed on the laid-out size, so the blocker node is rebuilt whenever the interline
            // changes size and always matches its area.
            val eventStopper = rememberNode(layoutThunk.size) { EmptyLayoutNode(layoutThunk.size, eventStopperId) }
            eventStopper.pointerInputFilter = (materialize(Modifier.mouseBlocker()) as PointerInputModifier).pointerInputFilter
            val eventStopperThunk = NodeLayoutThunk(
                NodeWithOverlays(eventStopper), constraints)
            // The blocker is placed before the widget so it sits beneath it and catches the mouse
            // events the widget itself doesn't handle.
            place(interlineOrigin, eventStopperThunk)
        }
        place(interlineOrigin, layoutThunk)
    }
}

@Composable
private fun PlacementContext.placeInlineInterlines(
    interlines: List<Pair<InterlineWidget, LayoutBuilder>>,
    editorWidth: Int
) = placeInterlines(
    interlines
        .filter { it.first.interline.placement == Interline.Placement.Inline }) { it ->
    Constraints(0, editorWidth, it.height, it.height)
}

@Composable
private fun PlacementContext.placeOverlayInterlines(
    interlines: List<Pair<InterlineWidget, LayoutBuilder>>,
    data: OverlayData,
    placement: Interline.Placement
) = placeInterlines(interlines
    .filter { it.first.interline.placement == placement }) { it ->
    Constraints.fixed(data.hostSize.width, it.height)
}

@Composable
private fun PlacementContext.placePostlines(
    postlinesWithLayouts: List<Pair<PostlineWidget, LayoutBuilder>>,
    lineHeight: Dp,
    data: OverlayData) {

    val minWidth = roundToPx(60.dp)
    val physicalLineHeight = roundToPx(lineHeight)
    for ((postlineWidget, layoutBuilder) in postlinesWithLayouts) {
        // The width never drops below 60dp. For example, host 800, anchor left 100 and minLeft 650
        // leave 50px, so the 60dp minimum is used instead.
        val maxWidth = maxOf(
            data.hostSize.width - data.anchorBounds.left - postlineWidget.minLeft,
            minWidth)
        // Scoped by the builder's id so each postline keeps its remembered state even when the
        // list is reordered or filtered.
        val layoutThunk = scope(layoutBuilder.id) {
            val constraints = Constraints(
                minWidth = minWidth,
                maxWidth = maxWidth,
                minHeight = physicalLineHeight,
                maxHeight = physicalLineHeight)
            val layoutThunkState = rememberUpdatedLayoutThunkState {
                performLayout(layoutBuilder, constraints)
            }
            safeLayoutThunk(constraints) {
                val boundaryId = ID()
                boundaryLayoutThunk(boundaryId, layoutThunkState, constraints)
            }
        }
        // Right-aligned: x is the host width minus the measured width, so a wider postline starts
        // further left.
        place(
            IntOffset(data.hostSize.width - layoutThunk.width, postlineWidget.top),
            layoutThunk
        )
    }
}

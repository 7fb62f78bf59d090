package elnovia.ui.components.editor

import andel.text.TextRange
import andel.text.intersectsStrict
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputModifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.materialize
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.tighten
import androidx.compose.ui.unit.toOffset
import fleet.util.openmap.BoundedOpenMap
import elnovia.ID
import elnovia.ElnoviaContext
import elnovia.ui.components.layoutPopupWithinHost
import elnovia.ui.components.mouseBlocker
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.NodeLayoutThunk
import elnovia.ui.core.NodeWithOverlays
import elnovia.ui.core.OverlayData
import elnovia.ui.core.PlacementContext
import elnovia.ui.core.EmptyLayoutNode
import elnovia.ui.core.performLayout
import elnovia.ui.core.rememberNode

// Works out an anchor rectangle for the popup and then lays out the popup,
// with optional close-on-outside-click and event-stopping layers.
@Composable
private fun PlacementContext.placePopup(
  popup: EditorPopup,
  overlayData: OverlayData,
  viewport: EditorViewport,
  lineHeight: Dp,
  scrollBarWidth: Int,
  meta: BoundedOpenMap<EditorData, Any>,
  popupLayoutBuilder: LayoutBuilder,
) {
  val constraints = Constraints(maxWidth = overlayData.hostSize.width, maxHeight = overlayData.hostSize.height)
  // First pass of the popup with the host size as the upper bound. Its size feeds insetFor and the
  // placement below, which may lay the popup out again with tighter constraints.
  val originalPopupLayoutThunk = layout(popupLayoutBuilder, constraints, Constraints())
  val anchorRect: IntRect? = when (val position = popup.position) {
    is EditorPopup.Position.AnchorPointOffset -> {
      IntRect(
        overlayData.anchorBounds.topLeft + position.offset.toOffset().round(),
        IntSize.Zero,
      )
    }
    is EditorPopup.Position.Offset -> {
      // Postline popups sit at the viewport's right edge, less the scrollbar width, on the
      // offset's line. The anchor has zero width and is one line tall.
      if (popup.postlinePopup) {
        viewport.offsetToPoint(position.offset)?.let { point ->
          IntRect(
            overlayData.anchorBounds.topLeft + IntOffset(
              x = viewport.width.roundToPx() - scrollBarWidth,
              y = point.y.roundToPx(),
            ),
            size = IntSize(0, lineHeight.roundToPx()),
          )
        }
      } else {
        viewport.offsetToPoint(position.offset)?.let { point ->
          IntRect(
            overlayData.anchorBounds.topLeft + point.toOffset().round(),
            size = IntSize(0, lineHeight.roundToPx()),
          )
        }
      }
    }
    is EditorPopup.Position.Range -> {
      // Spans from the first chunk's start to the last chunk's end; null when there are no chunks.
      val visibleRange = viewport.textChunks.values.takeIf { it.isNotEmpty() }?.let { chunks ->
        TextRange(chunks.first().start, chunks.last().end)
      }
      val viewportRect = viewport.viewportRect?.toRect()?.roundToIntRect()

      val lineHeightPx = getCurrent(LocalDensity).run {
        lineHeight.roundToPx()
      }

      // Each alignment picks a y offset inside one line of lineHeightPx, applied to the start and
      // end points.
      val screenSpaceAlignmentOffsetY = position.startLineAlignment.align(0, lineHeightPx)
      val screenSpaceEndAlignmentOffsetY = position.endLineAlignment.align(0, lineHeightPx)
      val startScreenSpaceOffset =
        viewport.offsetToPoint(position.range.start)?.toOffset()?.round()?.translate(y = screenSpaceAlignmentOffsetY)
      val endScreenSpaceOffset =
        viewport.offsetToPoint(position.range.end)?.toOffset()?.round()?.translate(y = screenSpaceEndAlignmentOffsetY)

      // A range popup is anchored only when the viewport has a rect and visible text, and the
      // range overlaps that text or one of its ends maps to a point. Otherwise the anchor is null
      // and nothing is placed.
      if (viewportRect != null && visibleRange != null && (position.range intersectsStrict visibleRange || startScreenSpaceOffset != null || endScreenSpaceOffset != null)) {
        val startBottomEndRange = viewportRect.insetFor(popup.place, originalPopupLayoutThunk)
        // An end that has no screen point falls back to the matching corner of the viewport inset
        // for the popup's place.
        val bottomRight = endScreenSpaceOffset ?: startBottomEndRange.bottomRight
        val topLeft = startScreenSpaceOffset ?: startBottomEndRange.topLeft
        // The top-left is clamped so it never passes the bottom-right, even when the inset
        // top-left lies beyond it.
        IntRect(
          topLeft = topLeft.coerceIn(
            minimumValue = startBottomEndRange.topLeft.coerceAtMost(bottomRight),
            maximumValue = bottomRight,
          ),
          bottomRight = bottomRight,
        ).translate(offset = overlayData.anchorBounds.topLeft)
      } else {
        null
      }
    }
  }
  if (anchorRect != null) {
    val (popupOrigin, adjustedPopupLayoutThunk) = layoutPopupWithinHost(
      layoutThunk = originalPopupLayoutThunk,
      placementTarget = anchorRect,
      hostSize = overlayData.hostSize,
      place = popup.place,
      direction = popup.direction,
      keepFocusWithinHostBounds = popup.position !is EditorPopup.Position.Range,
      popupPlace = popup.onPopupPlace,
      adjustPopupPlacement = { origin, _ ->
        origin.toOffset().toDpOffset().let {
          popup.adjustPoint(this, it.copy(x = it.x), meta)
        }.toOffset().round()
      },
      layoutThunkBuilder = { popupConstraints ->
        performLayout(
          popupLayoutBuilder,
          popupConstraints.tighten(
            maxWidth = overlayData.hostSize.width,
            maxHeight = overlayData.hostSize.height,
          ),
        )
      },
    )

    // Placed first, at the host origin and sized to the whole host.
    if (popup.triggerCloseOnOutsideClick) {
      val closeOnOutsideClickModifier = Modifier.pointerInput(popup) {
        awaitPointerEventScope(closeOnOutsideClickHandler(popup))
      }
      val id = ID()
      val closeOnOutsideClickLayoutNode = rememberNode(overlayData.hostSize) {
        EmptyLayoutNode(size = overlayData.hostSize, id = id)
      }.also {
        it.pointerInputFilter = (materialize(closeOnOutsideClickModifier) as PointerInputModifier).pointerInputFilter
      }
      place(
        IntOffset.Zero,
        NodeLayoutThunk(
          NodeWithOverlays(closeOnOutsideClickLayoutNode),
          constraints,
        ),
      )
    }
    // Sized to the adjusted popup and placed at the same origin, just before the popup itself.
    if (popup.consumePointerInputEvents) {
      val eventStopperId = ID()
      val eventStopper = rememberNode(adjustedPopupLayoutThunk.size) {
        EmptyLayoutNode(size = adjustedPopupLayoutThunk.size, id = eventStopperId)
      }.also {
        it.pointerInputFilter = (materialize(Modifier.mouseBlocker()) as PointerInputModifier).pointerInputFilter
      }
      place(
        popupOrigin,
        NodeLayoutThunk(
          NodeWithOverlays(eventStopper),
          constraints,
        ),
      )
    }
    place(
      popupOrigin,
      adjustedPopupLayoutThunk,
    )
  }
}

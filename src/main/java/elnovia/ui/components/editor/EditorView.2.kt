package elnovia.ui.components.editor

import andel.intervals.Interval
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.components.contextMenuClickableModifier
import fleet.compose.theme.components.modifiers.clickable
import elnovia.ClosureContext
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia._lambda
import elnovia.memo
import elnovia.state
import elnovia.model.Propagate
import elnovia.model.editorScheme
import elnovia.model.components.editor.MarkupData
import elnovia.ui.core.focusNode
import elnovia.ui.events.dragPointerInput
import elnovia.windowManagement.api.ElementState
import elnovia.windowManagement.api.MouseButton

/**
 * Builds the editor's pointer handling as one memoized modifier chain. Handlers capture the state
 * holders rather than their values, so they read current values when an event fires.
 */
@Composable
private fun ElnoviaContext.editorPointerInputModifier(
    viewportRef: ClosureContext.() -> EditorViewport,
    focusRequester: FocusRequester,
    editorModel: EditorModel,
    editorDataRef: State<EditorData>,
    editorHoverState: MutableState<Boolean>,
    hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>?>,
    hoverDataState: StateCell<EditorHoverData?>,
    hoveredPopupKeysState: State<Set<String>>,
    requestFocusOnClick: Boolean,
): Modifier = memo {
    val dragStateCell = state { DragState.create() }
    // This State holder's value tracks the latest document, so handlers built once inside the memo
    // still read the current document when an event arrives.
    val originalDocument = rememberUpdatedState(editorModel.editor.document)
    val kbModifiers = state { KeyboardModifiers() }
    val density = LocalDensity.current
    val focusNode = this.focusNode

    hoveredHyperlinksUpdater(
        hoveredHyperlinkIntervals = hoveredHyperlinkIntervals,
        editorDataRef = editorDataRef,
        hoverDataState = hoverDataState,
    )

    _lambda { dragStateCell.set(DragState.create()) }

    // The same handler serves both the left and the middle button, so both place the caret the
    // same way.
    val onEditorClick = onEditorClickHandler(
        dragStateCell = dragStateCell,
        requestFocusOnClick = requestFocusOnClick,
        focusRequester = focusRequester,
        density = density,
        editorModel = editorModel,
        viewportRef = viewportRef,
        originalDocument = originalDocument,
    )

    val pointerIcon = memo {
        pointerIconFor(hoveredHyperlinkIntervals, hoverDataState)
    }

    // Every clickable and drag handler below uses Propagate.CONTINUE, so one press reaches the
    // hyperlink handler, the button handlers and the drag input alike.
    Modifier
        .pointerHoverIcon(pointerIcon)
        .contextMenuClickableModifier(
            contextMenuHandler(
                requestFocusOnClick = requestFocusOnClick,
                focusRequester = focusRequester,
                density = density,
                originalDocument = originalDocument,
                editorModel = editorModel,
                focusNode = focusNode,
                viewportRef = viewportRef,
                context = this,
            )
        )
        .clickable(
            onClick = editorDragHandler(
                density = density,
                hoveredHyperlinkIntervals = hoveredHyperlinkIntervals,
                hoverDataState = hoverDataState,
                viewportRef = viewportRef,
                focusNode = focusNode,
                originalDocument = originalDocument,
                editorDataRef = editorDataRef,
            ),
            propagate = Propagate.CONTINUE,
        )
        .clickable(
            onClick = onEditorClick,
            onPressed = onPressedHandler(dragStateCell),
            onReleased = onReleasedHandler(dragStateCell),
            button = MouseButton.Left,
            propagate = Propagate.CONTINUE,
            onlyOnState = ElementState.Pressed,
        )
        .clickable(
            onClick = onEditorClick,
            button = MouseButton.Middle,
            propagate = Propagate.CONTINUE,
            onlyOnState = ElementState.Pressed
        )
        .clickable(
            onClick = ::emptyClickHandler,
            button = MouseButton.Middle,
            propagate = Propagate.CONTINUE,
            onlyOnState = ElementState.Released
        )
        .onPointerEvent(PointerEventType.Enter,
            onEvent = enterHandler(editorHoverState),
        )
        .onPointerEvent(
            eventType = PointerEventType.Move,
            onEvent = moveHandler(
                editorHoverState = editorHoverState,
                kbModifiers = kbModifiers,
                dragStateCell = dragStateCell,
                viewportRef = viewportRef,
                context = this,
                hoverDataState = hoverDataState,
                editorDataRef = editorDataRef,
            )
        )
        .onPointerEvent(
            eventType = PointerEventType.Exit,
            pass = PointerEventPass.Final,
            onEvent = exitHandler(
                editorHoverState = editorHoverState,
                hoveredPopupKeysState = hoveredPopupKeysState,
                hoverDataState = hoverDataState,
                editorDataRef = editorDataRef,
            )
        )
        .onPointerEvent(
            eventType = PointerEventType.Scroll,
            onEvent = scrollHandler(hoverDataState = hoverDataState)
        )
        .dragPointerInput(
            focusNode,
            Propagate.CONTINUE,
            onDrag = dragHandlerFor(editorModel, viewportRef, dragStateCell),
            onDragEnd = dragEndHandlerFor(dragStateCell, editorModel),
            onDragMove = dragMoveHandler(
                dragStateCell = dragStateCell,
                editorModel = editorModel,
                viewportRef = viewportRef,
                focusNode = focusNode
            ),
        )
}

/**
 * Hover data is stored only when position, offset and intervals are all known. If any is null, the
 * hover state is cleared to null.
 */
private fun hoveredEditor(
    hoverDataState: StateCell<EditorHoverData?>,
    editorDataRef: State<EditorData>,
    pointerPosition: Long?,
    pointerPositionDp: DpOffset?,
    hoveredIntervals: List<Interval<Long, MarkupData>>?,
    keyboardModifiersOnly: Boolean = false,
) {
    hoverDataState.update { _ ->
        if (pointerPosition != null && pointerPositionDp != null && hoveredIntervals != null) {
            EditorHoverData(
                pointerPosition,
                pointerPositionDp,
                hoveredIntervals,
                editorDataRef.value.hyperLinkSelector().isNotEmpty(),
                keyboardModifiersOnly,
            )
        } else {
            null
        }
    }
}

/**
 * A null receiver or null intervals gives false, because the comparison is with true.
 */
private fun EditorHoverData?.hasErrors(): Boolean =
    this?.intervals?.any {
        it.data == editorScheme.hoveredError
    } == true

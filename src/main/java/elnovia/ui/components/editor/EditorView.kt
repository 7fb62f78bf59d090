/*
 * Builds the code editor composable: it derives monospaced font metrics from the theme's code text
 * style, sizes the editor from its lines layout, wires pointer input, and draws and places text,
 * backgrounds, guides, inlays, folds, interlines, postlines and popups. InnerEditor creates the
 * shared cells (viewport storage, hover flag, hover data, hovered hyperlink intervals, popup keys,
 * layout coordinates) and hands the same cells to editorPointerInputModifier and to
 * InnerEditorMeasure, so input handlers and layout see one state. Hover data written through
 * hoveredEditor is turned by hoveredHyperlinksUpdater into hovered link intervals, which in turn
 * feed the pointer icon. The placement helpers lay widgets into overlays, putting an empty
 * mouse-blocking node at a widget's origin before the widget itself whenever events must not pass
 * through.
 */
package elnovia.ui.components.editor

import andel.editor.EditorScrollKind
import andel.lines.Line
import andel.lines.LineBasedHeight
import andel.lines.LinesLayout
import andel.text.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import fleet.compose.theme.LocalFontRasterizationSettings
import fleet.compose.theme.LocalFontResources
import fleet.compose.theme.TestDataKey
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.density
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.text.resolveFontMetrics
import fleet.compose.theme.theme
import fleet.compose.theme.util.round
import kotlin.math.floor
import kotlin.math.roundToLong
import elnovia.ElnoviaContext
import elnovia.memo
import elnovia.model.ActionContext
import elnovia.model.CommonDataKeys
import elnovia.model.components.editor.TextAttributesKey
import elnovia.model.editorScheme
import andel.intervals.Interval
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.components.contextMenuClickableModifier
import fleet.compose.theme.components.modifiers.clickable
import elnovia.ClosureContext
import elnovia.StateCell
import elnovia._lambda
import elnovia.state
import elnovia.model.Propagate
import elnovia.model.components.editor.MarkupData
import elnovia.ui.core.focusNode
import elnovia.ui.events.dragPointerInput
import elnovia.windowManagement.api.ElementState
import elnovia.windowManagement.api.MouseButton
import andel.editor.substring
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.util.fastFirstOrNull
import fleet.util.AtomicRef
import fleet.util.openmap.BoundedOpenMap
import elnovia.ID
import elnovia.sideEffect
import elnovia.ui.core.LayoutBuilder
import elnovia.ui.core.LocalScrollPreserverAnchor
import elnovia.ui.core.ScrollAnchor
import elnovia.ui.core.boundary
import elnovia.ui.core.collectLayoutBuilder
import elnovia.ui.loop.windowManager
import elnovia.windowManagement.extensions.getSystemSelection
import elnovia.windowManagement.extensions.setSelection
import andel.lines.Fold
import andel.lines.Inlay
import andel.lines.getInlayOffset
import androidx.compose.ui.draw.drawBehind
import fleet.compose.theme.keys.ThemeKeys
import elnovia.scope
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.FocusNode
import elnovia.ui.core.LayoutContext
import elnovia.ui.core.Overlay
import elnovia.ui.core.OverlayData
import elnovia.ui.core.OverlayHostKey
import elnovia.ui.core.PlacementContext
import elnovia.ui.core.placement
import elnovia.ui.withModifier
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePaint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.text.NoriaTextDecoration
import fleet.compose.theme.toPaint
import elnovia.model.Theme
import elnovia.model.components.editor.RenderWhitespace
import org.jetbrains.skia.PathEffect
import andel.lines.Interline
import androidx.compose.ui.input.pointer.PointerInputModifier
import androidx.compose.ui.materialize
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntRect
import elnovia.ui.components.PopupPlace
import elnovia.ui.components.mouseBlocker
import elnovia.ui.core.EmptyLayoutNode
import elnovia.ui.core.LayoutThunk
import elnovia.ui.core.NodeLayoutThunk
import elnovia.ui.core.NodeWithOverlays
import elnovia.ui.core.boundaryLayoutThunk
import elnovia.ui.core.performLayout
import elnovia.ui.core.rememberNode
import elnovia.ui.core.rememberUpdatedLayoutThunkState
import elnovia.ui.core.safeLayoutThunk
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.min
import fleet.compose.theme.launchRestart
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import elnovia.Bindings
import elnovia.Cell
import elnovia.cell
import elnovia.positionalId
import elnovia.readNonReactive
import andel.lines.getLineInlays
import andel.text.TextRange
import fleet.compose.theme.components.ScrollTarget
import elnovia.ReadScope
import elnovia.model.components.editor.HoverableKind
import elnovia.ui.core.LayoutNode
import elnovia.ui.core.ScrollNode
import elnovia.ui.core.collectLayoutBuilders
import elnovia.withoutElnovia
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import fleet.compose.foundation.culling.layout.CullingLayout
import elnovia.storage
import elnovia.ui.components.FocusTarget
import andel.text.intersectsStrict
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.tighten
import androidx.compose.ui.unit.toOffset
import elnovia.ui.components.layoutPopupWithinHost
import andel.text.charSequence
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import elnovia.ui.core.Placement
import androidx.compose.ui.graphics.drawscope.DrawTransform
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * Read by editor code to decide whether carets blink; the default comes from
 * caretBlinkingEnabledDefault(). Being a static local, providing a new value recomposes the whole
 * subtree under the provider rather than tracking individual readers.
 */
val LocalCaretBlinkingEnabled: ProvidableCompositionLocal<Boolean> =
  staticCompositionLocalOf<Boolean> { caretBlinkingEnabledDefault() }

/**
 * Picks the selection attributes key by focus; EditorBackgrounds resolves it against the theme and
 * draws no selection when the resolved attributes carry no background.
 */
private fun defaultSelectionAttributes(focused: Boolean): TextAttributesKey =
  if (focused) {
    editorScheme.selectionFocused
  } else {
    editorScheme.selection
  }

/**
 * Divides the viewport rectangle's height by the line height and rounds to the nearest whole line,
 * e.g. 95 over 20 is 4.75, giving 5; with no viewport rectangle the result is 0.
 */
fun IEditorViewport.viewportHeightInLines(): Long =
  viewportRect?.run {
    ((bottom - top) / lineHeight).roundToLong()
  } ?: 0L

/**
 * Keeps font size and top half leading, turns the character width into charWidth and the line
 * height into effectiveLineHeight.
 */
private fun CharacterMetrics.toMonospacedFontMetrics() = MonospacedFontMetrics(
  fontSize = fontSize,
  charWidth = width,
  effectiveLineHeight = lineHeight,
  topHalfLeading = topHalfLeading,
)

/**
 * Returns the character metrics for a single [character] measured as laid-out text
 * with the given [textSpec].
 */
@OptIn(ExperimentalTextApi::class)
@Composable
fun ElnoviaContext.paragraphCharacterMetrics(
  character: Char,
  textSpec: TextSpec,
  paragraphStyle: NoriaParagraphStyle,
): CharacterMetrics {
  // The single character is laid out as real text with the theme's compose style, so the measured
  // height includes whatever line height the text style adds.
  val textMeasurer = rememberTextMeasurer()
  val text = character.toString()
  val density = LocalDensity.current
  val fontRasterizationSettings = LocalFontRasterizationSettings.current
  val fontResources = LocalFontResources.current
  val textLayoutResult = textMeasurer.measure(
    text = text,
    style = composeStyle(
      textSpec = textSpec,
      theme = theme,
      fontResources = fontResources,
      fontRasterizationSettings = fontRasterizationSettings,
    ),
  )
  // The height of the whole laid-out paragraph, in pixels, becomes the line height.
  val lineHeight = textLayoutResult
    .multiParagraph.height

  val fontMetrics = resolveFontMetrics(textSpec.fontSpec)
  // Half of the space the layout adds above the font's own height, e.g. 20px laid out over a 16px
  // font gives 2px; it is floored and clamped at zero when converted below.
  val topHalfLeading = (lineHeight - fontMetrics.metrics.height) / 2.0f
  return CharacterMetrics(
    fontSize = with(density) { textSpec.fontSpec.size.toDp() },
    lineHeight = with(density) { lineHeight.toDp() },
    width = with(density) {
      // Only a space uses the font's space width; every other character, including the '|' the
      // monospaced variants pass, uses the symbol width.
      if (character == ' ') {
        fontMetrics.spaceWidth.toDp()
      } else {
        fontMetrics.symbolWidth.toDp()
      }
    },
    topHalfLeading = with(density) { floor(topHalfLeading).toDp().coerceAtLeast(0.dp) },
  )
}

/**
 * Returns the monospaced font metrics for a given [textSpec], derived from
 * the metrics of the '|' character.
 */
@Composable
fun ElnoviaContext.paragraphMonospacedFontMetrics(
  textSpec: TextSpec,
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
): MonospacedFontMetrics {
  // Measuring '|' means charWidth comes from the font's symbol width, not its space width.
  return paragraphCharacterMetrics(
    character = '|',
    textSpec = textSpec,
    paragraphStyle = paragraphStyle,
  ).toMonospacedFontMetrics()
}

/**
 * Returns the character metrics for the given [character] using
 * the text spec of the editor.
 */
@Composable
fun ElnoviaContext.paragraphEditorCharacterMetrics(
  character: Char,
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
): CharacterMetrics {
  // Uses the theme's code text style, the same style key InnerEditor reads from its editor data
  // theme.
  return paragraphCharacterMetrics(
    character = character,
    textSpec = editorTextSpec(),
    paragraphStyle = paragraphStyle,
  )
}

/**
 * Returns the monospaced font metrics for the text displayed in the editor.
 */
@Composable
fun ElnoviaContext.paragraphMonospacedEditorFontMetrics(
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
): MonospacedFontMetrics {
  return paragraphEditorCharacterMetrics(
    character = '|',
    paragraphStyle = paragraphStyle,
  ).toMonospacedFontMetrics()
}

/**
 * Returns the character metrics for a single character with the given
 * text style parameters, with the line height rounded to whole pixels.
 */
@Composable
private fun ElnoviaContext.gridAlignedCharacterMetrics(
  character: Char,
  textSpec: TextSpec,
): CharacterMetrics {
  // Unlike the paragraph variant nothing is laid out here; every value comes straight from the
  // resolved font metrics, so the line height can be snapped to whole pixels.
  val density = this.density
  val fontMetrics = resolveFontMetrics(textSpec.fontSpec)
  // With an explicit line height multiplier, font size times multiplier is rounded to pixels, e.g.
  // 13sp times 1.5 is 19.5sp, which at density 1 rounds to 20px; otherwise the font's own spacing
  // is rounded.
  val roundedLineHeight = if (textSpec.lineHeight != null) {
    with(density) {
      (textSpec.fontSpec.size * textSpec.lineHeight).roundToPx()
    }
  } else {
    fontMetrics.spacing.round()
  }
  // Same choice as the paragraph variant: space width only for a space, symbol width for anything
  // else.
  val characterWidth = if (character == ' ') {
    fontMetrics.spaceWidth
  } else {
    fontMetrics.symbolWidth
  }
  // Top half leading here is half the font's leading, never negative, instead of half the
  // difference between laid-out height and font height.
  return with(density) {
    CharacterMetrics(
      fontSize = textSpec.fontSpec.size.toDp(),
      lineHeight = roundedLineHeight.toDp(),
      width = characterWidth.toDp(),
      topHalfLeading = (fontMetrics.metrics.leading / 2.0f).toDp().coerceAtLeast(0.dp),
    )
  }
}

/**
 * Returns the grid-aligned monospaced font metrics for a given [textSpec].
 */
@Composable
fun ElnoviaContext.gridAlignedMonospacedFontMetrics(textSpec: TextSpec): MonospacedFontMetrics {
  // '|' selects the symbol width, so this is the per-column width for grid-aligned text.
  return gridAlignedCharacterMetrics(
    character = '|',
    textSpec = textSpec,
  ).toMonospacedFontMetrics()
}

/**
 * Returns the grid-aligned character metrics for the given [character] using
 * the text spec of the editor.
 */
@Composable
fun ElnoviaContext.gridAlignedEditorCharacterMetrics(
  character: Char,
): CharacterMetrics {
  val textSpec = editorTextSpec()
  // Reads the code text style from the ambient theme on every call.
  return gridAlignedCharacterMetrics(
    character = character,
    textSpec = textSpec,
  )
}

/**
 * Returns the grid-aligned monospaced font metrics for the text displayed in the editor.
 */
@Composable
fun ElnoviaContext.gridAlignedMonospacedEditorFontMetrics(): MonospacedFontMetrics {
  return gridAlignedEditorCharacterMetrics(
    character = '|',
  ).toMonospacedFontMetrics()
}

/**
 * The line height value is produced by EditorLineHeightLambda inside memo.
 */
@Composable
fun ElnoviaContext.editorLineHeight(): Dp = memo { EditorLineHeightLambda(this) }

/**
 * The code style key shared by all editor-text metrics in this document.
 */
@Composable
fun ElnoviaContext.editorTextSpec(): TextSpec = theme.textSpec(TextStyleKeys.code)

/**
 * Takes the line record at the end offset of the text, so its top plus its total height in line
 * units is the full content height; e.g. a last line starting at 9 lines and 1 line tall gives 10
 * times a 20dp line height, 200dp.
 */
fun LinesLayout.editorHeight(text: Text, lineHeight: Dp): Dp {
  val lastLineInfo = line(text.charCount)
  return lastLineInfo.lineTop.plus(lastLineInfo.totalHeight).toRatio() * lineHeight
}

/**
 * Finds the line at the top edge from the ratio top over line height, e.g. 45dp over 20dp is 2.25
 * lines, then walks forward lazily while each line's top is at or above the bottom edge, so the
 * line cut by the bottom edge is still included.
 */
fun LinesLayout.visibleLines(top: Dp, bottom: Dp, lineHeight: Dp): Sequence<Line> {
  val firstLine = line(
    lineBasedHeight = LineBasedHeight.fromRatio(top / lineHeight),
  )
  return lines(
    from = firstLine.from,
  )
    .takeWhile {
      it.lineTop.toRatio() * lineHeight <= bottom
    }
}

/**
 * Sets the horizontal and vertical scroll kinds to the same value in one derived action context.
 */
internal fun ActionContext.withScrollKind(scrollKind: EditorScrollKind): ActionContext =
  put(CommonDataKeys.scrollCommandKindX, scrollKind, CommonDataKeys.scrollCommandKindX)
    .put(CommonDataKeys.scrollCommandKindY, scrollKind, CommonDataKeys.scrollCommandKindY)


/**
 * Builds one memoised modifier chain for all mouse input; handlers are created with shared cells
 * so presses, clicks, drags, moves and hover all read and write the same drag and hover state.
 */
@Composable
private fun ElnoviaContext.editorPointerInputModifier(
    viewportRef: ClosureContext.() -> EditorViewport,
    focusRequester: FocusRequester,
    editorModel: EditorModel,
    editorDataRef: State<EditorData>,
    editorHoverState: MutableState<Boolean>,
    hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>>,
    hoverDataState: StateCell<EditorHoverData?>,
    hoveredPopupKeysState: State<Set<String>>,
    requestFocusOnClick: Boolean,
): Modifier = memo {
    // Drag state shared by the left-button press and release callbacks, the editor click handler
    // and the three drag callbacks.
    val dragStateCell = state { EditorDragState() }
    // Keeps the latest document reachable from handlers that are built once inside memo, so they
    // never act on a stale document.
    val originalDocument = rememberUpdatedState(editorModel.editor.document)
    val kbModifiers = state { DefaultKeyboardModifiers() }
    val density = LocalDensity.current
    // The focus node is captured once and handed to the press, click, move-independent and drag
    // handlers.
    val focusNode = this.focusNode

    // Keeps hoveredHyperlinkIntervals in step with hoverDataState for as long as this modifier is
    // composed.
    hoveredHyperlinksUpdater(
        hoveredHyperlinkIntervals = hoveredHyperlinkIntervals,
        editorDataRef = editorDataRef,
        hoverDataState = hoverDataState,
    )

    _lambda(EditorPointerInputModifierLambda(dragStateCell))

    // One click handler instance serves both the left-button and the middle-button press
    // clickables below.
    val onEditorClick = OnEditorClick(
        dragStateCell = dragStateCell,
        requestFocusOnClick = requestFocusOnClick,
        focusRequester = focusRequester,
        density = density,
        editorModel = editorModel,
        viewportRef = viewportRef,
        originalDocument = originalDocument,
    )

    // The hover icon is derived from the hovered hyperlink intervals and the hover data, so it
    // changes as hover data changes.
    val pointerIcon = memo {
        PointerIconLambda(hoveredHyperlinkIntervals, hoverDataState)(this)
    }

    // Every clickable propagates CONTINUE, so a single press reaches each matching handler in
    // order; the left button fires on press with press and release callbacks, the middle button
    // runs the click handler on press and the paste handler on release, and exit is observed in
    // the Final pass, after the other passes have seen it.
    Modifier
        .pointerHoverIcon(pointerIcon)
        .contextMenuClickableModifier(
            EditorPressHandler(
                requestFocusOnClick = requestFocusOnClick,
                focusRequester = focusRequester,
                density = density,
                originalDocument = originalDocument,
                editorModel = editorModel,
                focusNode = focusNode,
                viewportRef = viewportRef,
                context = this,
            )::invoke
        )
        .clickable(
            onClick = EditorClickHandler(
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
            onClick = EditorPasteHandler,
            button = MouseButton.Middle,
            propagate = Propagate.CONTINUE,
            onlyOnState = ElementState.Released
        )
        .onPointerEvent(PointerEventType.Enter,
            onEvent = enterHandler(editorHoverState),
        )
        .onPointerEvent(
            eventType = PointerEventType.Move,
            onEvent = EditorMoveHandler(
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
            onEvent = EditorExitHandler(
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
            onDrag = EditorDragStartHandler(editorModel, viewportRef, dragStateCell)::invoke,
            onDragEnd = EditorDragEndHandler(dragStateCell, editorModel)::invoke,
            onDragMove = EditorDragMoveHandler(
                dragStateCell = dragStateCell,
                editorModel = editorModel,
                viewportRef = viewportRef,
                focusNode = focusNode
            )::invoke,
        )
}

/**
 * Hover data is set only when the offset, the point and the interval list are all present; if any
 * is null it is cleared to null. The flag for a non-empty hyperlink selector is read from editor
 * data at the moment of the call.
 */
internal fun hoveredEditor(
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
 * True only when some hovered interval carries exactly the hovered-error key; a null receiver or
 * null intervals yields false through the comparison with true.
 */
internal fun EditorHoverData?.hasErrors(): Boolean =
    this?.intervals?.any {
        it.data == editorScheme.hoveredError
    } == true

/**
 * Wraps the popup content in its own boundary so it is collected as one layout builder.
 */
@Composable
  internal fun ElnoviaContext.collectPopupLayoutBuilder(
    editorPopup: EditorPopup,
    onHoverChange: (Boolean) -> Unit
  ): LayoutBuilder {
    return collectLayoutBuilder {
      boundary<Unit> {
        CollectPopupLayoutBuilderLambda(
          onHoverChange = onHoverChange,
          editorPopup = editorPopup
        )(this)
      }
    }
  }

  /**
   * Returns on the first Enter or Move event; Move counts too, so a pointer that is already inside
   * when waiting starts is reported on its next move. With requireUnconsumed, events whose changes
   * are all consumed are skipped; other event types are ignored.
   */
  private suspend fun AwaitPointerEventScope.awaitEnter(
    requireUnconsumed: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Main
  ) {
    while (true) {
      val event = awaitPointerEvent(pass)
      if (event.type == PointerEventType.Enter || event.type == PointerEventType.Move) {
        if (requireUnconsumed && event.changes.all { it.isConsumed }) {
          continue
        }
        else {
          return
        }
      }
    }
  }

  /**
   * Returns only on an Exit with the primary button released, so leaving during a primary-button
   * drag does not count as leaving; with requireUnconsumed, fully consumed exits are skipped as
   * well.
   */
  internal suspend fun AwaitPointerEventScope.awaitExit(
    requireUnconsumed: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Main
  ) {
    while (true) {
      val event = awaitPointerEvent(pass)
      if (event.type == PointerEventType.Exit) {
        if (!event.buttons.isPrimaryPressed) {
          if (requireUnconsumed && event.changes.all { it.isConsumed }) {
            continue
          }
          else return
        }
      }
    }
  }

  /**
   * Publishes the primary caret's point, tagged with the latest user action timestamp, as a depth
   * scroll anchor; if no anchor holder is provided by LocalScrollPreserverAnchor, nothing is
   * recorded.
   */
  @Composable
  internal fun ElnoviaContext.caretScrollPositionPreserver(
    focusState: (ClosureContext) -> FocusState?,
    editorData: EditorData,
    viewport: EditorViewport,
    coordinates: AtomicRef<LayoutCoordinates?>,
    monospacedFontMetrics: MonospacedFontMetrics,
    editorWidth: Dp
  ) {
    // The caret point comes from offsetToXY, so it is clamped to the text and falls back to a
    // calculated point when the viewport has none.
    val primaryCaretPoint = offsetToXY(editorData.mainCaret.primaryCaret.offset, focusState, editorData, viewport, monospacedFontMetrics, editorWidth)
    val scrollAnchor = ScrollAnchor.Depth(
      userActionTimestamp = read(editorData.userActionTimestamp),
      point = primaryCaretPoint,
      layoutCoordinates = coordinates)
    getCurrent(LocalScrollPreserverAnchor)?.set(scrollAnchor)
  }

  /**
   * Copies the primary caret's selected text into the system selection when the window manager
   * offers one.
   */
  @Composable
  internal fun ElnoviaContext.updateSystemSelection(editorData: EditorData) {
    windowManager.getSystemSelection()?.let { systemSelection ->
      val selectedText = editorData.text.substring(editorData.mainCaret.primaryCaret.selection)
      // Keyed on the selected text, so the copy runs again only when the text changes; an empty
      // selection leaves the system selection as it was.
      sideEffect(selectedText) {
        if (selectedText.isNotEmpty()) {
          systemSelection.setSelection(selectedText)
        }
      }
    }
  }

  /**
   * Runs onClick for the first change that went down in a press, then consumes it when no gutter
   * width is in meta or the press lies left of that width; e.g. with a 40dp gutter a press at 30dp
   * is consumed and one at 50dp is not.
   */
  internal fun Modifier.onClickAndConsumeIfOutsideOfGutter(meta: BoundedOpenMap<EditorData, Any>, onClick: () -> Unit) = this.onPointerEvent(eventType = PointerEventType.Press) {
    it.changes.fastFirstOrNull { it.changedToDown() }?.let { change ->
      onClick()
      if ((meta[GutterLayout]?.width?.let { change.position.x.toDp() < it }) != false) {
        change.consume()
      }
    }
  }

  @Composable
  fun ElnoviaContext.createEditorId() = EditorID(ID())

/**
 * Adds one overlay with a fresh ID to the host named by overlayHostKey; its placement is delegated
 * to EditorOverlayPlacementLambda together with the overlay data and placementBlock.
 */
internal fun LayoutContext.editorOverlay(
  overlayHostKey: OverlayHostKey,
  overrideInputMethodHandler: InputMethodHandler?,
  editorModel: EditorModel,
  focusTargetScope: FocusTargetScope,
  inputMethodFocusNode: FocusNode.Transparent,
  editorId: EditorID,
  editorData: EditorData,
  editorViewport: EditorViewport,
  placementBlock: PlacementContext.(OverlayData) -> Unit,
) {
  scope(overlayHostKey) {
    overlay(
      Overlay(
        id = ID(),
        overlayHostKey = overlayHostKey,
      ) { overlayData ->
        placement {
          EditorOverlayPlacementLambda(overrideInputMethodHandler, editorModel, focusTargetScope, inputMethodFocusNode,
                                 overlayData, placementBlock, editorId, editorData, editorViewport)(this)
        }
      },
    )
  }
}

// Each fold becomes an inlay placed after the last inlay at or before the fold start;
// folds starting inside the previously emitted fold are skipped.
private fun addFoldsToInlays(lineFolds: Sequence<Interval<*, Fold>>,
                             inlays: MutableList<Interval<*, Inlay>>) {
  // Starts as null, read as end offset -1, so the first fold at any non-negative offset is always
  // emitted.
  var lastEmittedFold: Interval<*, *>? = null
  lineFolds.forEach { fold ->
    if (fold.from >= (lastEmittedFold?.to ?: -1L)) {
      // Index of the last inlay at or before the fold start, or -1 when there is none; e.g. inlays
      // at offsets 3 and 7 and a fold from 5 give index 0, so the fold goes in at position 1.
      val insert = inlays.indexOfLast { it.getInlayOffset() <= fold.from }
      // The fold's id is negated for the inlay interval, e.g. fold 12 becomes inlay -12; the cast
      // requires fold ids to be Long.
      inlays.add(insert + 1,
                 Interval<Long, Inlay>(id = -(fold.id as Long),
                                       from = fold.from,
                                       to = fold.to,
                                       greedyLeft = fold.greedyLeft,
                                       greedyRight = fold.greedyRight,
                                       data = FoldInlay(fold.data)))
      // A later fold is kept only if it starts at or after this fold's end: after 10..20, a fold
      // 15..18 is skipped and a fold 20..25 is kept.
      lastEmittedFold = fold
    }
  }
}

/**
 * Queries from the line start to the offset before the line end, clamped for an empty line, then
 * keeps folds that start inside the line; on the last line folds starting at or after its end are
 * kept too. Results are sorted by start, which addFoldsToInlays relies on.
 */
fun getLineFolds(newEditorData: EditorData, line: Line, lastLine: Boolean): Sequence<Interval<Long, Fold>> =
  newEditorData.folds.query(line.from, (line.to - 1).coerceAtLeast(line.from))
    .filter { it.from >= line.from && (it.from < line.to || lastLine) }
    .sortedBy(Interval<*, Fold>::from)

/**
 * Each inlay gets its own scope keyed by its id, so its layout builder keeps its identity while
 * the list around it changes.
 */
@Composable
private fun ElnoviaContext.collectLineInlayLayoutBuilders(newEditorData: EditorData,
                                                        inlays: List<Interval<*, Inlay>>): List<Pair<Interval<*, Inlay>, LayoutBuilder>> {
  val textSpec = editorTextSpec()
  // Inlays use the same metrics choice as the editor text, grid-aligned when AlignSymbolsByGrid is
  // in meta.
  val alignSymbolsByGrid = newEditorData.meta.contains(AlignSymbolsByGrid)
  // Colour used for inlay decorations whose attributes give none.
  val decorationFallbackColor = theme[ThemeKeys.textPrimary]
  return inlays.map { inlayInterval ->
    inlayInterval to scope(inlayInterval.id as Any) {
      val monospacedFontMetrics = memo {
        if (alignSymbolsByGrid)
          gridAlignedMonospacedEditorFontMetrics()
        else
          paragraphMonospacedEditorFontMetrics()
      }
      collectLayoutBuilder {
        val renderer = newEditorData.inlayRenderer
        // Only inlays that do not break decorations inherit one: markup must strictly enclose the
        // inlay offset, so markup 10..20 applies to an inlay at 15 but not to one at 10 or 20.
        // Among those, the last with a decoration wins.
        val inlayDecoration = if (!inlayInterval.data.breaksDecorations) {
          run {
            newEditorData.markup.query(inlayInterval.getInlayOffset(), inlayInterval.getInlayOffset())
              .filter { it.from < inlayInterval.getInlayOffset() && inlayInterval.getInlayOffset() < it.to }
              .toList().overlapsToAttributes(theme).lastOrNull {
                it.second.decoration != null
              }
          }
        }
        else
          null
        // Fold inlays never get a decoration drawn behind them; they render inside their own
        // boundary, and all other inlays render directly.
        if (inlayDecoration != null && inlayInterval.data !is FoldInlay) {
          val fontMetrics = resolveFontMetrics(textSpec.fontSpec)
          withModifier(
            Modifier.drawBehind {
              drawInlayDecoration(
                fontMetrics,
                monospacedFontMetrics,
                inlayDecoration,
                inlayInterval,
                decorationFallbackColor)
            },
          ) {
            renderer(inlayInterval.data)
          }
        }
        else if (inlayInterval.data is FoldInlay) {
          boundary {
            renderer(inlayInterval.data)
          }
        }
        else renderer(inlayInterval.data)
      }
    }
  }
}

/**
 * Draws text chunks first, then indent guides, then column guides, so later layers paint over
 * earlier ones.
 */
@Composable
internal fun ElnoviaContext.EditorContent(
    editorData: EditorData,
    viewport: EditorViewport,
    metrics: MonospacedFontMetrics,
    size: IntSize,
    modifier: Modifier = Modifier,
) {
    val renderWhitespace = editorData.renderWhitespace
    Canvas(modifier = modifier) {
        renderTextChunks(editorData, viewport, metrics, renderWhitespace)
        renderIndentGuides(viewport.indentGuides, editorData.theme)
        renderGuides(editorData.guides, metrics.charWidth, size.height, editorData.theme[ThemeKeys.border])
    }
}

/**
 * Each chunk is drawn at its rounded position by translating the canvas transform and translating
 * back afterwards; without the reverse translation offsets would add up from chunk to chunk.
 */
private fun DrawScope.renderTextChunks(
    editorData: EditorData,
    viewport: EditorViewport,
    metrics: MonospacedFontMetrics,
    renderWhitespace: RenderWhitespace
) {
    viewport.textChunks.forEach { (_, chunk) ->
        val (x, y) = chunk.position.roundToOffset()
        drawContext.transform.translate(x, y)
        renderTextChunk(
            chunk, metrics,
            whitespaceIndicatorColor = editorData.theme[ThemeKeys.editorWhitespaceIndicator],
            whitespaceTabColor = editorData.theme[ThemeKeys.editorTabsText],
            textColor = editorData.theme[ThemeKeys.textPrimary],
            renderWhitespace,
            viewport.spaceWidth
        )
        drawContext.transform.translate(-x, -y)
    }
}

/**
 * Draws one full-height vertical line per guide column at column times character width in pixels,
 * e.g. column 80 with a 7dp character width at density 1 is x 560.
 */
private fun DrawScope.renderGuides(
    guides: List<Int>,
    charWidth: Dp,
    height: Int,
    color: Color,
) {
    guides.forEach {
        val x = (charWidth * it).roundToPx()
        drawLine(
            color = color,
            start = IntOffset(x, 0).let { Offset(it.x.toFloat(), it.y.toFloat()) },
            end = IntOffset(x, height).let { Offset(it.x.toFloat(), it.y.toFloat()) }
        )
    }
}

/**
 * Each guide is coloured from its attributes' foreground, falling back to the primary text colour,
 * with a 1dp stroke.
 */
private fun DrawScope.renderIndentGuides(indentGuides: Collection<IndentGuide>, theme: Theme) {
    indentGuides.forEach { guide ->
        val textAttrs = theme.textAttrs(guide.key)
        val color = textAttrs.foreground ?: theme[ThemeKeys.textPrimary]

        // A dashed decoration style gives 5dp dashes with 3dp gaps; any other style gives a solid
        // line.
        val pathEffect = when(textAttrs.decoration?.style) {
            NoriaTextDecoration.Style.Dashed -> PathEffect.makeDash(floatArrayOf(Dp(5f).toPx(), Dp(3f).toPx()), 0f)
            else -> null
        }

        val paint = color.toPaint()
            .apply {
                this.pathEffect = pathEffect
                this.strokeWidth = Dp(1f).toPx()
            }
        val start = guide.top.toOffset()
        val end = guide.bottom.toOffset()

        // Both ends are kept at least one pixel from the left edge, so a guide at x 0 is drawn at
        // x 1.
        drawContext.canvas.drawLine(
            p1 = start.copy(x = start.x.coerceAtLeast(1f)),
            p2 = end.copy(x = end.x.coerceAtLeast(1f)),
            paint = paint.asComposePaint(),
        )
    }
}

// Helpers that offset, clamp and inset layout values, and the composables that place
// interline and postline widgets around the editor.

private fun DpOffset.translate(y: Dp) = copy(y = this.y + y)

/**
 * Moves the offset vertically only.
 */
private fun IntOffset.translate(y: Int): IntOffset = copy(y = this.y + y)

/**
 * Clamps each component separately from above.
 */
private fun IntOffset.coerceAtMost(maximumValue: IntOffset) = copy(x = this.x.coerceAtMost(maximumValue.x), y = this.y.coerceAtMost(maximumValue.y))

/**
 * Clamps each component separately; the defaults leave a side unbounded.
 */
private fun IntOffset.coerceIn(
    minimumValue: IntOffset = IntOffset(Int.MIN_VALUE, Int.MIN_VALUE),
    maximumValue: IntOffset = IntOffset(Int.MAX_VALUE, Int.MAX_VALUE)
) = copy(
    x = this.x.coerceIn(minimumValue.x, maximumValue.x),
    y = this.y.coerceIn(minimumValue.y, maximumValue.y))

/**
 * Removes the popup's extent from the side it is placed on, e.g. with place Bottom and a 100px
 * tall popup the bottom edge moves up by 100 so an anchor inside the result leaves room below.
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

private fun PlacementContext.placeInterlines(
    interlines: List<Pair<InterlineWidget, LayoutBuilder>>,
    getConstraints: (InterlineWidget) -> Constraints) {

    // Each interline is laid out with constraints derived from its widget and placed at the
    // widget's left and top.
    for ((interlineWidget, layoutBuilder) in interlines) {
        val constraints = getConstraints(interlineWidget)
        val layoutThunk = performLayout(layoutBuilder, constraints)
        val interlineOrigin = IntOffset(interlineWidget.left, interlineWidget.top)
        // When events must not pass through, an empty node sized like the interline layout,
        // carrying the mouse blocker's input filter, is placed at the same origin before the
        // interline itself.
        if (!interlineWidget.interline.propagateEvents) {
            // An empty node under the interline that swallows mouse events
            val eventStopperId = ID()
            // The node is remembered keyed by the layout size, so a size change makes a new node.
            val eventStopper = rememberNode(layoutThunk.size) { EmptyLayoutNode(layoutThunk.size, eventStopperId) }
            eventStopper.pointerInputFilter = (materialize(Modifier.mouseBlocker()) as PointerInputModifier).pointerInputFilter
            val eventStopperThunk = NodeLayoutThunk(
                NodeWithOverlays(eventStopper), constraints)
            place(interlineOrigin, eventStopperThunk)
        }
        place(interlineOrigin, layoutThunk)
    }
}

/**
 * Inline interlines may take any width up to the editor width, with height fixed to the widget's
 * height.
 */
internal fun PlacementContext.placeInlineInterlines(
    interlines: List<Pair<InterlineWidget, LayoutBuilder>>,
    editorWidth: Int
) = placeInterlines(
    interlines
        .filter { it.first.interline.placement == Interline.Placement.Inline }) {
    Constraints(0, editorWidth, it.height, it.height)
}

/**
 * Above and below interlines are fixed to the host width and the widget's height; only widgets
 * with the given placement are placed.
 */
private fun PlacementContext.placeOverlayInterlines(
    interlines: List<Pair<InterlineWidget, LayoutBuilder>>,
    data: OverlayData,
    placement: Interline.Placement
) = placeInterlines(interlines
    .filter { it.first.interline.placement == placement }) {
    Constraints.fixed(data.hostSize.width, it.height)
}

private fun PlacementContext.placePostlines(
    postlinesWithLayouts: List<Pair<PostlineWidget, LayoutBuilder>>,
    lineHeight: Dp,
    data: OverlayData) {

    // Each postline is exactly one line tall and at least 60dp wide.
    val minWidth = 60.dp.roundToPx()
    val physicalLineHeight = lineHeight.roundToPx()
    for ((postlineWidget, layoutBuilder) in postlinesWithLayouts) {
        // Room to the right of the postline's minimum left, but never under the minimum width;
        // e.g. host 800px, anchor left 100px and minLeft 650px give 50px, raised to the 60dp
        // minimum.
        val maxWidth = maxOf(
            data.hostSize.width - data.anchorBounds.left - postlineWidget.minLeft,
            minWidth)
        // The layout is scoped by the builder's id and routed through a boundary layout thunk, so
        // each postline keeps its own layout state.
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
        // Right-aligned: its x is the host width minus its laid-out width, at the postline's top.
        place(
            IntOffset(data.hostSize.width - layoutThunk.width, postlineWidget.top),
            layoutThunk
        )
    }
}

/**
 * Keeps the lines cache sized to the wrapping width; the loop restarts whenever width, density,
 * metrics, the soft-wrap flag or the wrap guide changes.
 */
@Composable
private fun ElnoviaContext.linesCacheResizer(monospacedFontMetrics: MonospacedFontMetrics, preferredWidth: Dp, density: Density, editorData: EditorData) {
  val softWrapsEnabled: Boolean = editorData.softWrapEnabled
  // An index into the guide list; an index outside the list gives null, which drops the guide
  // limit.
  val guideToSoftWrapBy: Int? = editorData.guides.getOrNull(editorData.guideToSoftWrapBy)
  // Editor data is read through this cell without tracking, so newer editor data is used without
  // restarting the loop.
  val editorDataCell: Cell<EditorData> = cell { editorData }
  val bindings: Bindings = capturedBindings()
  launchRestart(preferredWidth, density, monospacedFontMetrics, softWrapsEnabled, guideToSoftWrapBy) {
    // Retry the resize every 100 ms until the lines cache reports it is done
    while (coroutineContext.isActive) {
      delay(100)
      // Soft wrap with a guide wraps at the narrower of the preferred width and the guide column,
      // e.g. column 80 at 7dp is 560dp against 700dp, so 560dp; soft wrap alone uses the preferred
      // width; no soft wrap uses an infinite width.
      val floatingWidth: Dp = if (softWrapsEnabled && guideToSoftWrapBy != null) {
        min(preferredWidth, monospacedFontMetrics.charWidth * guideToSoftWrapBy)
      } else if (softWrapsEnabled) {
        preferredWidth
      } else {
        Dp.Infinity
      }
      // The loop ends once resize reports true; until then it retries every 100 ms.
      if (readNonReactive(editorDataCell).linesCacheResizer.resize(floatingWidth, density, bindings, monospacedFontMetrics)) break
    }
  }
}

@Composable
fun ElnoviaContext.createInterlineHostId(): Int {
  return positionalId()
}

/**
 * Clamps the popup's own constraints into the host constraints; empty popup constraints, 0 to
 * infinity, become 0 up to the host size.
 */
private fun PlacementContext.PopupLayout(popupLayoutBuilder: LayoutBuilder, constraints: Constraints, popupConstraints: Constraints): LayoutThunk {
  return performLayout(popupLayoutBuilder, popupConstraints.constrain(constraints))
}

val EDITOR_VIEWPORT_TEST_KEY = TestDataKey<EditorViewport>("editor.widget.viewport.ref")
val EDITOR_LAYOUT_CORD_TEST_KEY = TestDataKey<State<LayoutCoordinates?>>("editor.widget.layout.coordinates")

@Composable
private fun ElnoviaContext.hoveredHyperlinksUpdater(
  hoveredHyperlinkIntervals: StateCell<List<Interval<Long, MarkupData>>>,
  editorDataRef: State<EditorData>,
  hoverDataState: StateCell<EditorHoverData?>
) {
  // Reruns when hover data changes and rewrites hoveredHyperlinkIntervals from it; no hover data
  // gives an empty list.
  _lambda {
    // Keeps only the intervals whose hover kind is visible and restyles them as hovered links
    fun updateHyperlinkIntervals(
      hoveredIntervals: List<Interval<Long, MarkupData>>,
      visibleHoverKinds: Set<HoverableKind>,
    ) {
      // Keeps only intervals whose hover kind the editor currently shows, gives each the
      // hovered-link key and renumbers ids 0, 1, 2 in order.
      hoveredHyperlinkIntervals.update {
        hoveredIntervals
          .filter { visibleHoverKinds.contains(it.data.attributesKey().hover) }
          .mapIndexed { i, e -> e.copy(data = editorScheme.linkHovered, id = i.toLong()) }
      }
    }

    val hoverData = read(hoverDataState)
    val visibleHoverKinds = editorDataRef.value.hyperLinkSelector()
    val intervals = hoverData?.intervals ?: emptyList()
    updateHyperlinkIntervals(intervals, visibleHoverKinds)
  }
}

/**
 * True when the chunk ends its line and the point is left of the chunk width plus one space width
 * and not below the chunk's line; e.g. a 100dp chunk with a 7dp space covers x below 107dp.
 */
internal fun coversSpaceWidthAreaAfterChunk(
  chunk: TextChunk,
  viewport: EditorViewport,
  position: DpOffset
): Boolean {
  return with(viewport.density) {
    chunk.lastInLine && position.x < chunk.width.toDp() + viewport.spaceWidth
      && position.y <= chunk.position.y + viewport.lineHeight
  }
}

@Composable
internal fun ElnoviaContext.offsetToXY(
  offset: Long,
  focusState: ClosureContext.() -> FocusState?,
  editorData: EditorData,
  viewport: EditorViewport,
  monospacedFontMetrics: MonospacedFontMetrics,
  editorWidth: Dp
): DpOffset {
  // Offsets past the text end are clamped, e.g. 500 in a 320-character text becomes 320.
  val offsetClamped = offset.coerceAtMost(editorData.text.charCount)
  // The viewport's own mapping is preferred; only an offset it cannot place is computed by
  // OffsetToPointCalculator inside memo, outside the captured bindings.
  return viewport.offsetToPoint(offsetClamped)
         ?: memo {
           withoutElnovia(capturedBindings()) {
             OffsetToPointCalculator(editorData, offsetClamped, focusState, monospacedFontMetrics, editorWidth)(this)
           }
         }
}

@Composable
fun ElnoviaContext.getLineInlayLayoutBuildersWithFolds(
  editorData: EditorData,
  line: Line,
  lastLine: Boolean,
  lineFolds: Sequence<Interval<*, Fold>>,
): List<Pair<Interval<*, Inlay>, LayoutBuilder>> {
  // Inlays of the line come first, folds are merged into them in offset order, and one layout
  // builder is collected per resulting interval.
  val inlays = editorData.inlays
  val lineInlays = getLineInlays(inlays, TextRange(line.from, line.to), lastLine, lineFolds).toMutableList()
  addFoldsToInlays(lineFolds, lineInlays)
  return collectLineInlayLayoutBuilders(editorData, lineInlays)
}

@Composable
internal fun ElnoviaContext.editorScrollCommandHandler(
  focusState: ClosureContext.() -> FocusState?,
  editorData: State<EditorData>,
  lastScrollCommandTimestamp: StateCell<Long>,
  scrollTarget: ScrollTarget,
  monospacedFontMetrics: MonospacedFontMetrics,
  editorWidth: Dp,
  viewport: State<EditorViewport>
) {
  // Scroll commands are applied inside their own boundary, with the last handled timestamp passed
  // along so the applier can compare against it.
  collectLayoutBuilders {
    boundary {
      ScrollCommandApplier(editorData, viewport, lastScrollCommandTimestamp, focusState, monospacedFontMetrics, editorWidth, scrollTarget)(this)
    }
  }
}

internal fun ReadScope.latestScrollAuthor(scrollTarget: ScrollTarget): Any {
  // Starts the search from the node the scroll target's layout refers to.
  return latestScrollAuthor(scrollTarget.layoutRef.node)
}

/**
 * Walks up parent nodes to the nearest scroll node and returns its latest author without tracking
 * the read; with no scroll node it returns a fresh object that equals no other.
 */
private fun ReadScope.latestScrollAuthor(layoutNode: LayoutNode?): Any =
  when (layoutNode) {
    null -> Any()
    is ScrollNode -> layoutNode.scrollState.readNonReactive().latestAuthor
    else -> latestScrollAuthor(layoutNode.parent)
  }

@Suppress("SameParameterValue")
@Composable
internal fun ElnoviaContext.collectInterlineLayoutBuilder(
  editorDataMeta: BoundedOpenMap<EditorData, Any>,
  interline: Interline,
  renderer: @Composable ElnoviaContext.(Interline, BoundedOpenMap<EditorData, Any>) -> Unit
): LayoutBuilder =
  collectLayoutBuilder {
    // Renders the interline with the editor meta inside its own boundary.
    boundary {
      InterlineRenderCall(renderer, interline, editorDataMeta)(this)
    }
  }

@Composable
fun ElnoviaContext.Editor(
  editorData: EditorData,
  editorModel: EditorModel,
  modifier: Modifier = Modifier,
  editorId: EditorID = createEditorId(),
  overrideInputMethodHandler: InputMethodHandler? = null
) {
  // The focus target supplies the focus requester and focus state that InnerEditor reads as its
  // receiver.
  FocusTarget {
    InnerEditor(editorData, editorModel, modifier, editorId, overrideInputMethodHandler)
  }
}

@Composable
fun FocusTargetScope.InnerEditor(
  editorData: EditorData,
  editorModel: EditorModel,
  modifier: Modifier,
  editorId: EditorID,
  overrideInputMethodHandler: InputMethodHandler?
) {
  // Text style comes from the editor data's theme, not the ambient one.
  val editorTextSpec = editorData.theme.textSpec(TextStyleKeys.code)
  // Space metrics are measured only to estimate the caret's width.
  val charMetrics = memo {
    paragraphCharacterMetrics(' ', editorTextSpec, NoriaParagraphStyle.oneLine)
  }
  val caretWidth = CaretRenderers.VerticalThin.caretRenderer.estimateWidth(density, charMetrics)
  val alignSymbolsByGrid = editorData.meta.contains(AlignSymbolsByGrid)
  // Grid alignment is chosen per editor through AlignSymbolsByGrid in meta, matching the choice
  // made for inlays.
  val monospacedFontMetrics = memo {
    if (alignSymbolsByGrid) {
      gridAlignedMonospacedEditorFontMetrics()
    }
    else {
      paragraphMonospacedEditorFontMetrics()
    }
  }

  val scrollCommand = editorData.scrollCommand
  // Uses the cell from meta when provided; otherwise a local cell starts one below the current
  // command's timestamp, e.g. 42 gives 41, or -1 with no command.
  val lastScrollCommandTimestamp = editorData.meta[EditorScrollCommandCellKey]
    ?: state { (scrollCommand?.timestamp ?: 0L) - 1L }

  val approximatedCharWidth = monospacedFontMetrics.charWidth
  // Preferred width is the lines layout's preferred width plus the caret, in pixels, plus the
  // scrollbar area and both paddings; e.g. 600dp plus 2dp at density 1 with 14, 8 and 8 pixels
  // gives 632px.
  val preferredWidth = with(density) {
    val widthForWrappingLines = editorData.linesLayout.preferredWidth().dp + caretWidth
    val calculatedDefaultWidth = widthForWrappingLines.roundToPx() +
      (editorData.meta[EditorVerticalScrollbarAreaWidth] ?: 0)
    val leftPadding = editorData.meta[EditorLeftPaddingWidth]?.roundToPx() ?: 0
    val rightPadding = editorData.meta[EditorRightPaddingWidth]?.roundToPx() ?: 0
    calculatedDefaultWidth + leftPadding + rightPadding
  }
  val effectiveLineHeight = monospacedFontMetrics.effectiveLineHeight
  // Content height in pixels plus the overscroll padding read from meta; the padding is read
  // reactively, so a change recomposes this.
  val preferredHeight = with(density) {
    val linesHeight = editorData.linesLayout.editorHeight(editorData.text, effectiveLineHeight).roundToPx()
    // add overscroll padding at the bottom, if any
    linesHeight + (editorData.meta[EditorOverscrollPadding]?.let { read(it).roundToPx() } ?: 0)
  }
  // The pointer handlers read this storage through a non-null assertion, so it has to hold a
  // viewport by the time they run.
  val viewportRef = storage<EditorViewport>()
  val editorDataRef = rememberUpdatedState(editorData)
  val hoveredHyperlinkIntervals = state { emptyList<Interval<Long, MarkupData>>() }
  val editorHoverState = remember { mutableStateOf(false) }
  val hoverDataState = state<EditorHoverData?> { null }
  val hoveredPopupKeysState = remember { mutableStateOf(emptySet<String>()) }
  // Coordinates are kept both as observable state and as an atomic reference; each is passed on
  // separately.
  val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
  val coordinatesRef = remember { AtomicRef<LayoutCoordinates?>(null) }
  // Only an explicit true hides carets; an editor whose carets are hidden takes no focus on click.
  val requestFocusOnClick = editorData.meta[HiddenCaretsKey] != true
  // Reports this editor as active only while its focus state says it is focused.
  trackActiveEditor(editorId, focusState?.isFocused == true)

  // The pointer modifier sits on the outer box, so it receives input for the whole editor area,
  // including what CullingLayout draws inside.
  BoxWithConstraints(modifier = modifier
    .then(editorPointerInputModifier({ viewportRef.value!! },
                                     focusRequester,
                                     editorModel,
                                     editorDataRef,
                                     editorHoverState,
                                     hoveredHyperlinkIntervals,
                                     hoverDataState,
                                     hoveredPopupKeysState,
                                     requestFocusOnClick))
  ) {
    val editorConstraints = constraints
    // The preferred size is clamped into the incoming constraints.
    val width = editorConstraints.constrainWidth(preferredWidth)
    val height = editorConstraints.constrainHeight(preferredHeight)
    // width available for the lines, without the vertical scrollbar area
    linesCacheResizer(monospacedFontMetrics,
                      with(density) {
                        (editorConstraints.minWidth - (editorData.meta[EditorVerticalScrollbarAreaWidth] ?: 0)).toDp()
                      },
                      LocalDensity.current,
                      editorData)
    CullingLayout {
      // All shared cells go to the measure lambda, so layout and input handlers work on the same
      // state.
      InnerEditorMeasure(width,
                   height,
                   editorModel,
                   hoveredHyperlinkIntervals,
                   editorData,
                   effectiveLineHeight,
                   approximatedCharWidth,
                   viewportRef,
                   coordinatesRef,
                   monospacedFontMetrics,
                   editorDataRef,
                   lastScrollCommandTimestamp,
                   hoveredPopupKeysState,
                   editorHoverState,
                   hoverDataState,
                   coordinates,
                   editorId,
                   overrideInputMethodHandler,
                   this@InnerEditor)(this, it)
    }
  }
}

// Works out an anchor rectangle for the popup and then lays out the popup,
// with optional close-on-outside-click and event-stopping layers.
internal fun PlacementContext.placePopup(
  popup: EditorPopup,
  overlayData: OverlayData,
  viewport: EditorViewport,
  lineHeight: Dp,
  scrollBarWidth: Int,
  meta: BoundedOpenMap<EditorData, Any>,
  popupLayoutBuilder: LayoutBuilder,
) {
  // Popups may take at most the host size.
  val constraints = Constraints(maxWidth = overlayData.hostSize.width, maxHeight = overlayData.hostSize.height)
  // First layout with empty popup constraints clamped to the host, giving the popup's natural size
  // for insetFor and for the anchor search.
  val originalPopupLayoutThunk = PopupLayout(popupLayoutBuilder, constraints, Constraints())
  // A null anchor means the popup is not placed at all.
  val anchorRect: IntRect? = when (val position = popup.position) {
    is EditorPopup.Position.AnchorPointOffset -> {
      // A zero-size anchor at the overlay's top-left plus the given offset.
      IntRect(
        overlayData.anchorBounds.topLeft + position.offset.toOffset().round(),
        IntSize.Zero,
      )
    }
    is EditorPopup.Position.Offset -> {
      // Postline popups anchor at the viewport's right edge minus the scrollbar on the offset's
      // line, one line tall; an offset the viewport cannot map gives no anchor.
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
      // The visible text range runs from the first chunk's start to the last chunk's end; with no
      // chunks there is none.
      val visibleRange = viewport.textChunks.values.takeIf { it.isNotEmpty() }?.let { chunks ->
        TextRange(chunks.first().start, chunks.last().end)
      }
      val viewportRect = viewport.viewportRect?.toRect()?.roundToIntRect()

      val lineHeightPx = getCurrent(LocalDensity).run {
        lineHeight.roundToPx()
      }

      // Alignments shift the start and end points vertically within a line of this height.
      val screenSpaceAlignmentOffsetY = position.startLineAlignment.align(0, lineHeightPx)
      val screenSpaceEndAlignmentOffsetY = position.endLineAlignment.align(0, lineHeightPx)
      val startScreenSpaceOffset =
        viewport.offsetToPoint(position.range.start)?.toOffset()?.round()?.translate(y = screenSpaceAlignmentOffsetY)
      val endScreenSpaceOffset =
        viewport.offsetToPoint(position.range.end)?.toOffset()?.round()?.translate(y = screenSpaceEndAlignmentOffsetY)

      // Needs a viewport rectangle and visible text, and the range must intersect the visible
      // range or have a mapped start or end.
      if (viewportRect != null && visibleRange != null && (position.range intersectsStrict visibleRange || startScreenSpaceOffset != null || endScreenSpaceOffset != null)) {
        // The viewport rectangle is shrunk on the popup's side by its natural size; an unmapped
        // end falls back to that rectangle's bottom-right and an unmapped start to its top-left.
        val startBottomEndRange = viewportRect.insetFor(popup.place, originalPopupLayoutThunk)
        val bottomRight = endScreenSpaceOffset ?: startBottomEndRange.bottomRight
        val topLeft = startScreenSpaceOffset ?: startBottomEndRange.topLeft
        // The top-left is kept between the inset top-left, itself clamped not past the
        // bottom-right, and the bottom-right, so the rectangle never inverts; the result is moved
        // into host coordinates.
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
    // Range popups may leave focus outside the host bounds; every other position keeps it within
    // them. Placement is adjusted through the popup's adjustPoint in dp, and relayouts are
    // tightened to the host size.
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
          popup.adjustPoint(this, it, meta)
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

    // An empty node covering the whole host, under the popup, waits for pointer events with the
    // popup's close-on-outside-click handler.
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
    // An event stopper sized like the final popup layout is placed at the popup origin before the
    // popup.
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
    // The popup itself is placed last, after any close and stopper layers.
    place(
      popupOrigin,
      adjustedPopupLayoutThunk,
    )
  }
}

/** Collects the folds and the inlay layouts of each of the [visibleLines], by line index. */
@Composable
internal fun ElnoviaContext.collectLineLayouts(
  visibleLines: Sequence<Line>,
  linesCount: Long,
  newEditorData: EditorData,
  editorData: EditorData,
  lineFolds: HashMap<Long, ProjectedFolding>,
  lineInlayBuilders: InliningMap,
) {
  // A line is last when its index is the line count minus one; folds come from editorData while
  // inlays come from newEditorData, and each line's builders are scoped by its index.
  visibleLines.forEach { line ->
    val lastLine = line.lineIdx == linesCount - 1
    val folds = getLineFolds(editorData, line, lastLine)
    lineFolds[line.lineIdx] = folds
    lineInlayBuilders[line.lineIdx] = scope(line.lineIdx) {
      getLineInlayLayoutBuildersWithFolds(newEditorData, line, lastLine, folds)
    }
  }
}

/**
 * Draws the backgrounds of the visible text: markup backgrounds, then the selections of all carets
 * (a selected line break as one space), in the selection colour of the focus state.
 */
@Composable
internal fun ElnoviaContext.EditorBackgrounds(
  editorData: EditorData,
  viewport: EditorViewport,
  fontMetrics: MonospacedFontMetrics,
  constraints: Dp,
  modifier: Modifier,
) {
  val theme = editorData.theme
  // Focus is read from the viewport's focus state; a null state counts as unfocused.
  val selection = theme.textAttrs(defaultSelectionAttributes(viewport.focusState(this)?.isFocused == true)).background
  val chars = editorData.text.view().charSequence()
  // Selections of the main caret and every auxiliary caret, all carets of each.
  val selections = (listOf(editorData.mainCaret) + editorData.auxCarets).flatMap { it.carets }.map { it.selection }
  Canvas(modifier) {
    val lineHeight = fontMetrics.effectiveLineHeight.toPx()
    // Fills the part of [from, to) inside the chunk; if the range goes past a chunk that ends at a
    // line break, one space width is added. E.g. chunk 10..20 with selection 15..25 and '\n' at 20
    // fills 15 to 20 plus a space.
    fun fill(chunk: TextChunk, from: Long, to: Long, color: Color) {
      val start = maxOf(from, chunk.start)
      val end = minOf(to, chunk.end)
      val lineBreak = to > chunk.end && chunk.end < chars.length && chars[chunk.end.toInt()] == '\n'
      // An empty clamped range draws nothing unless it covers a line break.
      if (start > end || start == end && !lineBreak) return
      val left = chunk.offsetToPoint(start, this).x.toPx()
      val right = (chunk.offsetToPoint(end, this).x + if (lineBreak) viewport.spaceWidth else 0.dp).toPx()
      // The right edge is clamped to the given width; each rectangle is one line tall at the
      // chunk's top.
      drawRect(color, Offset(left, chunk.position.y.toPx()), Size(right.coerceAtMost(constraints.toPx()) - left, lineHeight))
    }
    // Markup backgrounds are filled first, shifted from chunk-relative offsets, then selections
    // over them; zero-length selections draw nothing.
    viewport.textChunks.values.forEach { chunk ->
      chunk.relativeIntervals.overlapsToAttributes(theme).forEach { (interval, attributes) ->
        attributes.background?.let { fill(chunk, chunk.start + interval.from, chunk.start + interval.to, it) }
      }
      if (selection != null) selections.forEach { if (it.length > 0) fill(chunk, it.start, it.end, selection) }
    }
  }
}

/**
 * Places the interlines above and below lines and the postlines in this editor's own host, which
 * spans the editor ([OverlayData.anchorBounds] within the host that shows it).
 */
internal fun ElnoviaContext.WidgetOverlay(
  interlines: List<Pair<InterlineWidget, LayoutBuilder>>,
  postlines: List<Pair<PostlineWidget, LayoutBuilder>>,
  lineHeight: Dp,
  data: OverlayData,
): List<Placement> = placement {
  // Interlines are shifted from editor coordinates into host coordinates, then placed above and
  // below with the editor's size as host width.
  val editor = data.anchorBounds
  val moved = interlines.map { (widget, builder) -> widget.copy(left = widget.left + editor.left, top = widget.top + editor.top) to builder }
  placeOverlayInterlines(moved, OverlayData(editor.size, editor), Interline.Placement.Above)
  placeOverlayInterlines(moved, OverlayData(editor.size, editor), Interline.Placement.Below)
  // Postlines get a host whose width is the editor's right edge, so their right-aligned x ends at
  // the editor's right and their maximum width is the editor width minus their minimum left.
  placePostlines(postlines.map { (widget, builder) -> widget.copy(top = widget.top + editor.top) to builder }, lineHeight,
    OverlayData(IntSize(editor.right, editor.bottom), editor))
}

/** Reports the pointer entering and leaving a popup. */
internal class HoverPointerInputLambda(
  private val isHovered: MutableState<Boolean>,
  private val onHoverChange: State<(Boolean) -> Unit>,
) : suspend (PointerInputScope) -> Unit {
  /**
   * Loops for as long as the pointer input runs: waits for enter, marks hovered and calls back,
   * waits for exit, clears and calls back; the callback is read from State, so the newest one is
   * used.
   */
  override suspend fun invoke(scope: PointerInputScope) = scope.awaitPointerEventScope {
    while (true) {
      awaitEnter()
      isHovered.value = true
      onHoverChange.value(true)
      awaitExit()
      isHovered.value = false
      onHoverChange.value(false)
    }
  }
}

/** Draws [drawBlock] moved by [transformBlock], once [drawTransform] has set the canvas up (e.g. saved and clipped it). */
internal fun DrawScope.withTransform(
  transformBlock: DrawTransform.() -> Unit,
  drawTransform: DrawScope.() -> Unit,
  drawBlock: DrawScope.() -> Unit,
) = withTransform(transformBlock) {
  // Runs inside the transform, so both the setup and the drawing are moved.
  drawTransform()
  drawBlock()
  // Pops the save that drawTransform has to make; without a matching save this restore would
  // unbalance the canvas stack.
  drawContext.canvas.restore()
}

/*
 * Builds the pieces a list view is put together from: a layout algorithm that composes every row
 * in a column and reports where a row lies, an effect that selects the first row, an effect that
 * carries out a pending scroll command, and each row's content with its flags and mouse handling.
 * The reporting function has the shape that setupScrollCommand and itemPositionFocusHandler take.
 * Row content reads the model's selection and the cursor through ListActions, so a click's writes
 * to those cells show up in every row's flags.
 */
package elnovia.ui.components.list

import andel.editor.EditorScrollKind
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpRect

import fleet.compose.foundation.FocusDataContext
import fleet.compose.theme.TestDataKey
import fleet.compose.theme.components.ScrollTarget
import fleet.util.AtomicRef

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.model.DataKey
import elnovia.ui.components.FocusTargetScope
import elnovia.ui.core.Initiator
import elnovia.ui.core.focusNode
import elnovia.ui.core.scrollTo
import elnovia.ui.events.HandlerScope
import elnovia.windowManagement.api.Window

/** One row as the layout algorithm gets it: its height key and its content. */
internal class ItemPosition(val heightKey: Any, val content: @Composable ElnoviaContext.() -> Unit)

/** The model a list view shows, for tests. */
internal val listModelTestDataKey = TestDataKey<ListModel<*>>("list.model")

/** Where a list's rows are (by position, in the list's coordinates), for actions on a row. */
val listItemPositionDataKey = DataKey<(Int?) -> Rect>("list.item.position")

/** The algorithm that lays out the rows (see [ListViewLayoutStrategy]) and answers where a row is. */
internal fun ListViewLayoutStrategy.algorithm(): @Composable ElnoviaContext.(Int?, (Int) -> ItemPosition) -> (Int?) -> Rect =
  when (this) {
    is ListViewLayoutStrategy.EagerHeightKeyApproximation -> { count, getItemPosition ->
      eagerLayout(fillMaxWidth, count ?: 0, getItemPosition)
    }
  }

/**
 * Lays out all [count] rows in a column. A row not measured yet is placed after the rows before it,
 * each taken as high as the measured rows of its height key.
 */
@Composable
private fun ElnoviaContext.eagerLayout(fillMaxWidth: Boolean, count: Int, getItemPosition: (Int) -> ItemPosition): (Int?) -> Rect {
  // Measured bounds of each row by position, in the column's coordinates. A row is added here once
  // it has been placed while the column's coordinates were known.
  val bounds = remember { mutableStateMapOf<Int, Rect>() }
  // Last measured height per height key. Every row with that key overwrites it, so a key's
  // estimate is the height of whichever of its rows was placed last.
  val heights = remember { mutableStateMapOf<Any, Float>() }
  // The column's coordinates, kept in an AtomicRef rather than Compose state; row callbacks read
  // it to express their bounds relative to the column.
  val column = remember { AtomicRef<LayoutCoordinates?>(null) }
  // Every row's height key and content are fetched on each composition, so getItemPosition runs
  // count times per pass.
  val rows = (0 until count).map(getItemPosition)
  Column(
    Modifier
      .onGloballyPositioned { column.value = it }
      .then(if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier.width(IntrinsicSize.Max))
  ) {
    // key(index) ties each row's remembered state, such as its hover flag, to its position.
    rows.forEachIndexed { index, row ->
      key(index) {
        // On every placement, the row's bounds relative to the column are recorded if the column
        // has been placed, and its height is recorded under its key. Before the column has
        // coordinates only the height is kept, and the answer below estimates the row.
        Box(Modifier.fillMaxWidth().onGloballyPositioned { coordinates ->
          column.value?.let { bounds[index] = it.localBoundingBoxOf(coordinates, clipBounds = false) }
          heights[row.heightKey] = coordinates.size.height.toFloat()
        }) {
          row.content(this@eagerLayout)
        }
      }
    }
  }
  // Returns Rect.Zero for null or an out-of-range position, the measured bounds when they are
  // known, and otherwise a zero-width estimate. For example, with keys A, A, B, A measured at 20
  // and B at 30, and row 2 unmeasured, the estimate has top 40 and is Rect(0, 40, 0, 70). A key
  // never measured counts as 0, so such a row's estimate has height 0.
  return { index ->
    if (index == null || index !in rows.indices) Rect.Zero
    else bounds[index] ?: run {
      val top = rows.take(index).sumOf { (heights[it.heightKey] ?: 0f).toDouble() }.toFloat()
      Rect(0f, top, 0f, top + (heights[rows[index].heightKey] ?: 0f))
    }
  }
}

/** Puts the first row on the cursor and in the selection when nothing is selected yet. */
@Composable
internal fun ElnoviaContext.selectFirstItemWhenNeeded(model: ListModel<*>) {
  // Nothing is done when the option is off or there are no rows. Otherwise, reading the selection
  // here recomposes this function when the selection changes.
  if (!model.options.selectFirstItem || model.count == 0) return
  val selection = read(model.state).selection
  // The check runs after composition, against the selection read in this pass. selectFirst writes
  // only the cursor and the selection, and issues no scroll command.
  SideEffect {
    if (selection.isEmpty()) ListActions(model, model.items.indices.toList()).selectFirst()
  }
}

/**
 * Runs the pending scroll command of [lens] once the row it names has been laid out: scrolls the
 * row (at most [getCanvasHeight] of it) into view in [scrollTarget]'s container, then clears it.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ElnoviaContext.setupScrollCommand(
  lens: StateCell<ListScrollCommand?>,
  internalIndex: (Int) -> Int?,
  scrollTarget: ScrollTarget,
  density: Density,
  nth: (Int) -> Any?,
  getItemVerticalPosition: (Int?) -> Rect,
  getCanvasHeight: (() -> Int)?,
) {
  // Reading the command subscribes to it; with no command pending, nothing is set up.
  val command = read(lens) ?: return
  // The command names a model index. internalIndex turns it into the row's position in this list,
  // or null when the list does not show it.
  val position = internalIndex(command.index)
  val rect = getItemVerticalPosition(position)
  SideEffect {
    // A row that is not shown can never be scrolled to, so the command is dropped.
    if (position == null) {
      lens.update { null }
      return@SideEffect
    }
    // A zero height means the layout knows no height for the row yet. The command stays pending
    // and is tried again the next time this is composed.
    if (rect.height <= 0f) return@SideEffect
    // At most the canvas height of the row is brought into view, counted from its top. A row from
    // 100 to 400 px with a 200 px canvas scrolls to 100..300, so a tall row shows its top.
    val bottom = getCanvasHeight?.let { minOf(rect.bottom, rect.top + it()) } ?: rect.bottom
    // Pixel bounds become dp through density for the scroll boundary; only the vertical axis
    // scrolls, and there is no animation.
    with(density) {
      scrollTo(
        target = scrollTarget,
        density = density,
        boundary = DpRect(rect.left.toDp(), rect.top.toDp(), rect.right.toDp(), bottom.toDp()),
        xKind = EditorScrollKind.None,
        yKind = EditorScrollKind.Smallest,
        animate = false,
        timestamp = System.nanoTime(),
        author = null,
        expectedAuthor = null,
        onApplied = {},
      )
    }
    // Clearing the command after scrolling makes it run only once.
    lens.update { null }
  }
}

/** Offers where the rows are to actions (see [listItemPositionDataKey]). */
internal fun itemPositionFocusHandler(fn: ((Int?) -> Rect)?, focusData: FocusDataContext) {
  // Nothing is offered when there is no position function.
  if (fn != null) focusData.put(listItemPositionDataKey, fn)
}

/**
 * Row [index] of the list: its renderer with the row's flags, hover tracking, and clicks (select,
 * confirm on a double click or, with confirmOnClick, on any click) that go to [listActions] while
 * the list is in the composition.
 */
@Suppress("UNUSED_PARAMETER")
internal fun itemPositionCallback(
  nth: (Int) -> Any?,
  model: ListModel<*>,
  listActions: ListActions,
  window: Window?,
  hasSearchResults: Boolean,
  listFocusState: FocusState?,
  focusTargetScope: FocusTargetScope,
  stillInComposition: MutableState<Boolean>,
): (Int) -> ItemPosition = { index ->
  @Suppress("UNCHECKED_CAST")
  val typed = model as ListModel<Any?>
  val item = nth(index)
  ItemPosition(typed.heightKeyFn(ElnoviaContext, item)) {
    val context = this
    // The row's focus node, captured for the HandlerScope that a mouse confirm passes on.
    val node = focusNode
    // Hover is remembered per row and set by the pointer Enter and Exit events below.
    val hovered = remember { mutableStateOf(false) }
    // The search query is read only while there are search results; otherwise rows get no matcher.
    val query = if (hasSearchResults) read(model.searchData) else null
    // matcher finds the first case-insensitive occurrence of the query: the query "ab" in "xAbc"
    // gives 1 until 3.
    val opts = ListItemOpts(
      isFocused = listFocusState?.hasFocus == true,
      isHovered = hovered.value,
      isSelected = index in read(model.state).selection,
      isCursor = listActions.cursor() == index,
      matcher = query?.let { q -> { text: String -> text.indexOf(q, ignoreCase = true).takeIf { it >= 0 }?.let { it until it + q.length } } },
    )
    // pointerInput below restarts only when index changes. Reading the actions through this state
    // lets its gesture loop call the latest ListActions.
    val actions = rememberUpdatedState(listActions)
    val clickModifier = Modifier
      .onPointerEvent(PointerEventType.Enter) { hovered.value = true }
      .onPointerEvent(PointerEventType.Exit) { hovered.value = false }
      .pointerInput(index) {
        // Uptime of the previous release, kept across the gestures of this loop; it starts at 0.
        var lastClick = 0L
        awaitEachGesture {
          awaitFirstDown()
          // A press that is cancelled rather than released is not a click.
          val up = waitForUpOrCancellation() ?: return@awaitEachGesture
          up.consume()
          // Two releases closer together than the double-tap timeout make a double click. With a
          // 300 ms timeout, releases at 1000 and 1250 ms count as one.
          val doubleClick = up.uptimeMillis - lastClick < viewConfiguration.doubleTapTimeoutMillis
          lastClick = up.uptimeMillis
          // The release time is recorded before this check, but no action runs once the list has
          // left the composition.
          if (!stillInComposition.value) return@awaitEachGesture
          // The list takes focus so that later keys go to it.
          focusTargetScope.focusRequester.requestFocus()
          // Holding Ctrl or Meta makes the click a toggle.
          actions.value.click(index, toggle = currentEvent.keyboardModifiers.let { it.isCtrlPressed || it.isMetaPressed })
          // A double click both selects the row (above) and confirms it.
          if (model.options.confirmOnClick || doubleClick) actions.value.confirm(HandlerScope(node, Initiator.MouseEvent))
        }
      }
    Box(clickModifier) {
      typed.renderer(context, item, opts)
    }
  }
}

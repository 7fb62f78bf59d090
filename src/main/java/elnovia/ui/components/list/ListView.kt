/*
 * Composes the list component. It works out the speed search query, filters the model's items into
 * a copy whose positions are the visible rows, and builds one ListActions over that copy for both
 * key handling and the scroll content. The copy shares the original's state cells, so the cursor
 * and selection it writes count in visible rows. Scroll commands carry model indices and are
 * mapped back to rows through the copy's index function. ListActions holds no state of its own;
 * every move reads and writes the model's cells.
 */
package elnovia.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.awt.event.KeyEvent as AwtKeyEvent

import fleet.compose.foundation.contextActions
import fleet.compose.theme.components.ScrollTarget
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme

import elnovia.ElnoviaContext
import elnovia.cell
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.Propagate
import elnovia.model.buildAction
import elnovia.state
import elnovia.ui.components.FocusTarget
import elnovia.ui.components.ScrollBarVisibility
import elnovia.ui.components.scroll
import elnovia.ui.core.LocalWindow
import elnovia.ui.core.ScrollState
import elnovia.ui.events.HandlerScope
import elnovia.ui.withModifier

/**
 * A focusable, scrolling list of [model]'s items drawn by its renderer. Up/Down, Home/End and
 * Page Up/Down move the cursor (the selection follows it, and the cursor row scrolls into view),
 * a click selects, Enter or a double click (a click with confirmOnClick) calls onConfirm. With speed
 * search, typing filters the rows to those whose text contains the query.
 */
@Composable
fun <T> ElnoviaContext.ListView(model: ListModel<T>, modifier: Modifier = Modifier) {
  val search = model.options.speedSearchOptions
  // The query typed into the list itself; null while no search of the list's own is running.
  val ownQuery = state<String?> { null }
  // A non-empty driving field takes precedence over the list's own query.
  val query = when (search) {
    SpeedSearchOptions.None -> null
    is SpeedSearchOptions.Custom -> model.fieldQuery ?: read(ownQuery)
  }
  // Model indices of the visible rows, recomputed only when the items or the query change.
  val positions = remember(model.items, query) { model.rows(query) }
  val searchData = cell { query }
  // positions.indexOf lets the copy's index function map a model index to its visible position:
  // positions [1, 4] send 4 to 1 and 2 to null.
  val filtered = model.copy(
    items = positions.map { model.items[it] },
    options = model.options.copy(speedSearchOptions = SpeedSearchOptions.None), // its rows are filtered already
    searchData = searchData,
    index = { positions.indexOf(it).takeIf { p -> p >= 0 } },
  )
  // Each new query puts the cursor on the first selectable matching row; clearing the query leaves
  // the cursor where it is.
  LaunchedEffect(query) {
    if (query != null) ListActions(filtered, positions).moveTo(0)
  }
  val scrollState = state { ScrollState() }
  val density = LocalDensity.current
  // The scroll viewport's height in px, or 0 until the scroll container reports its size.
  val containerHeight = { with(density) { scrollState.value.scrollSize?.height?.roundToPx() ?: 0 } }
  // Whole rows of the default cell height that fit: a 400 px viewport with 24 px cells gives 16.
  // onKey raises 0 to 1.
  val pageRows = { with(density) { containerHeight() / defaultListCellHeight.roundToPx() } }
  // Rebuilt on every composition; it holds only the copy, the positions and the page function.
  val listActions = ListActions(filtered, positions, pageRows)
  if (search is SpeedSearchOptions.Custom && search.filterStateCell != null) {
    // The field that drives the list moves its cursor (AnyIndex values too): the list puts it on a
    // row, selects and shows that row, as its own keys do (at once: a later key must not be undone).
    val cursor = read(model.focusedIndexCell)
    // The cursor seen on the previous run of the effect, used to tell an upward move from a
    // downward one.
    val previous = state { cursor }
    DisposableEffect(cursor) {
      // Up (to a lower row, or round to the last) skips unselectable rows upward; Down (or round to
      // the first) downward.
      listActions.moveTo(cursor, if (cursor == AnyIndex.Last || cursor != AnyIndex.First && cursor < previous.value) -1 else 1)
      previous.update { cursor }
      // There is nothing to undo.
      onDispose { }
    }
  }
  // The layout algorithm for the configured strategy, handed to the scroll content below.
  val algorithm = model.options.layoutStrategy.algorithm()
  val window = getCurrent(LocalWindow)
  // Rebuilt whenever listActions changes, so the action confirms through the current actions.
  val confirmAction = remember(listActions) {
    buildAction(ActionId("list.confirm"), "Confirm List Item") {
      shortcut(CommonTrigger.Confirm)
      // A confirmed row stops the trigger here; with no confirmable row the trigger propagates to
      // other handlers.
      callback { invocation ->
        if (listActions.confirm(HandlerScope(invocation.context.focusNode, invocation.context.initiator))) stop()
        else Propagate.CONTINUE
      }
    }
  }
  // onKey returns whether it used the event; unused events continue to other handlers.
  FocusTarget(
    modifier
      .contextActions(confirmAction)
      .onKeyEvent { event -> listActions.onKey(event, search, ownQuery) }
  ) {
    // Captured so that a clicked row can request focus for the list.
    val focusTargetScope = this
    scroll(
      horizontalScrollBarVisibility = ScrollBarVisibility.NEVER_VISIBLE,
      scrollState = scrollState,
      fadeOptions = model.options.fadeOptions,
    ) {
      // The scroll content receives the filtered copy, the layout algorithm, the shared actions,
      // the window, the viewport height function and the focus scope.
      ScrollTarget(Modifier.padding(model.options.contentPadding)) { ScrollTargetHandler(this@scroll, filtered, algorithm, listActions, window, containerHeight, focusTargetScope)(this) }
    }
    // The list's own search field: the query over the top of the list.
    val ownSearch = read(ownQuery)
    // The field is shown only while the list's own query is running and the options do not hide
    // it.
    if (ownSearch != null && search is SpeedSearchOptions.Custom && !search.hideSearchField) {
      // Sized to its text at the top-start corner, in the theme's search match colours.
      withModifier(Modifier.wrapContentSize(Alignment.TopStart).background(theme[ThemeKeys.searchMatchBackground]).padding(horizontal = 4.dp)) {
        UiText(ownSearch, color = theme[ThemeKeys.searchMatchText])
      }
    }
  }
}

/**
 * Cursor, selection and confirmation of a (filtered) list; [positions] are the model indices of its
 * rows, [pageRows] the number of rows a page moves.
 */
internal class ListActions(
  private val model: ListModel<*>,
  private val positions: List<Int>,
  private val pageRows: () -> Int = { 1 },
) {
  // Evaluates selectableFn on the item at a position in this model's items; for the list's
  // filtered copy, that position is the visible row.
  private fun selectable(index: Int): Boolean =
    @Suppress("UNCHECKED_CAST")
    (model as ListModel<Any?>).selectableFn(ElnoviaContext, model.items[index])

  /** The cursor row, clamped to the rows; null when the list is empty. */
  fun cursor(): Int? = if (model.count == 0) null else model.focusedIndexCell.value.coerceIn(0, model.count - 1)

  /** Moves the cursor to the nearest selectable row from [index] in the direction of [step]. */
  fun moveTo(index: Int, step: Int = 1) {
    // An empty list keeps its cursor and selection unchanged.
    if (model.count == 0) return
    // Out-of-range targets are clamped first: -1 becomes 0 and AnyIndex.Last becomes the last row.
    var i = index.coerceIn(0, model.count - 1)
    // Unselectable rows are skipped in the direction of step.
    while (i in 0 until model.count && !selectable(i)) i += step
    // Walking off the end leaves everything as it was. With 5 rows where 3 and 4 are unselectable,
    // moveTo(3) tries 3, 4 and 5, then stops, so the cursor does not move.
    if (i !in 0 until model.count) return
    model.focusedIndexCell.update { i }
    // The scroll command names the row's model index, positions[i], which the list maps back to
    // its row when scrolling; positions needs an entry for every row.
    model.state.update {
      it.copy(
        selection = if (model.options.updateSelectionWithCursor) setOf(i) else it.selection,
        scrollCommand = ListScrollCommand(positions[i]),
      )
    }
  }

  /** Puts the cursor on the first selectable row and selects it. */
  fun selectFirst() {
    // With no selectable row the state is unchanged. Unlike moveTo, this selects regardless of
    // updateSelectionWithCursor and issues no scroll command.
    val first = (0 until model.count).firstOrNull { selectable(it) } ?: return
    model.focusedIndexCell.update { first }
    model.state.update { it.copy(selection = setOf(first)) }
  }

  /** A click on [index]: the cursor moves there; [toggle] adds it to or removes it from a multi-selection. */
  fun click(index: Int, toggle: Boolean) {
    // A click on an unselectable row changes neither the cursor nor the selection.
    if (!selectable(index)) return
    model.focusedIndexCell.update { index }
    model.state.update {
      val selection = when {
        // With multi-selection, clicking 3 in {1, 3} gives {1} and clicking 2 gives {1, 2, 3}. Any
        // other click selects just that row.
        toggle && model.options.multiSelectionEnabled -> if (index in it.selection) it.selection - index else it.selection + index
        else -> setOf(index)
      }
      it.copy(selection = selection)
    }
  }

  /** Calls onConfirm with the cursor row; false when there is none. */
  fun confirm(scope: HandlerScope): Boolean = model.confirmFocused(scope)

  // Handles a key on the list and returns whether it used it; false lets the event go on to other
  // handlers. Typed characters feed the list's own query only when the search has no driving
  // field, and the navigation and editing keys act on key down only.
  fun onKey(event: androidx.compose.ui.input.key.KeyEvent, search: SpeedSearchOptions, ownQuery: elnovia.StateCell<String?>): Boolean {
    val native = event.awtEventOrNull
    // Characters arrive as AWT KEY_TYPED events, which carry the typed character.
    if (search is SpeedSearchOptions.Custom && search.filterStateCell == null && native?.id == AwtKeyEvent.KEY_TYPED) {
      val c = native.keyChar
      // Control characters are left to the key-down handling below.
      if (c.isISOControl()) return false
      // The first character starts the query from null, and the filter cell records that the
      // list's own search is active.
      ownQuery.update { (it ?: "") + c }
      search.filter.update { true }
      return true
    }
    // Key-up and other events are ignored from here on.
    if (event.type != KeyEventType.KeyDown) return false
    // With no rows none of the keys below are handled, including Backspace and Escape.
    val cursor = cursor() ?: return false
    // A page moves at least one row, even before the viewport has been measured.
    val page = pageRows().coerceAtLeast(1)
    when (event.key) {
      // Up from the first row clamps back onto that row.
      Key.DirectionUp -> moveTo(cursor - 1, -1)
      Key.DirectionDown -> moveTo(cursor + 1)
      Key.MoveHome -> if (model.options.homeEndActionsEnabled) moveTo(0) else return false
      // End searches upward from the last row for a selectable one.
      Key.MoveEnd -> if (model.options.homeEndActionsEnabled) moveTo(model.count - 1, -1) else return false
      Key.PageUp -> moveTo(cursor - page, -1)
      Key.PageDown -> moveTo(cursor + page)
      // Removing the last character ends the query (it becomes null), which brings back all rows.
      Key.Backspace -> if (ownQuery.value != null) ownQuery.update { q -> q?.dropLast(1)?.takeIf { it.isNotEmpty() } } else return false
      // Escape ends the list's own search and clears its filter flag; when no such search is
      // running, the key is left to other handlers.
      Key.Escape -> if (ownQuery.value != null) {
        ownQuery.update { null }
        (search as? SpeedSearchOptions.Custom)?.filter?.update { false }
      } else return false
      else -> return false
    }
    // Every handled key consumes the event.
    return true
  }
}

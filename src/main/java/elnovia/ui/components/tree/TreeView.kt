/*
 * Shows a tree through the generic list. The roots are flattened into the visible rows, and each
 * row is drawn with tree flags and its indent. The list keeps selection and cursor as row indices,
 * so a side effect remaps them through node paths whenever the rows change; otherwise it mirrors
 * the selection as paths for the neighbour checks. Expansion changes only through toggle, which
 * clicks, confirm and the arrow keys call; the arrow keys are handled before the list sees them.
 */
package elnovia.ui.components.tree

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.keys.ThemeKeys

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.cell
import elnovia.state
import elnovia.ui.components.list.AnyIndex
import elnovia.ui.components.list.ListModel
import elnovia.ui.components.list.ListOptions
import elnovia.ui.components.list.ListState
import elnovia.ui.components.list.ListView
import elnovia.ui.core.Initiator
import elnovia.ui.events.HandlerScope
import elnovia.ui.withModifier

/** The visible nodes of [roots], depth first: the children of expanded nodes follow them one level deeper. */
private fun flatten(roots: List<TreeItem>, expansions: TreeExpansions): List<TreeListItem> {
  // Example: root a with children b and c and expanded {[a]} gives a at level 0, then [a, b] and
  // [a, c] at level 1. With an empty expanded set the result is only a.
  val result = ArrayList<TreeListItem>()
  fun visit(item: TreeItem, path: TreePath, level: Int) {
    result += TreeListItem(item, path, level)
    if (path in expansions.expanded) item.children.forEach { visit(it, path.child(it.key), level + 1) }
  }
  roots.forEach { visit(it, TreePath(listOf(it.key)), 0) }
  return result
}

/** Expands a collapsed expandable node, collapses an expanded collapsable one. */
private fun StateCell<TreeExpansions>.toggle(item: TreeListItem) {
  update { e ->
    when {
      // An expanded node is removed only if it is collapsable. This check comes first, so an
      // expanded node whose expandable flag is false can still collapse.
      item.path in e.expanded -> if (item.treeItem.collapsable) e.copy(expanded = e.expanded - item.path) else e
      item.treeItem.expandable -> e.copy(expanded = e.expanded + item.path)
      else -> e
    }
  }
}

/**
 * A tree of [roots] shown as a list of its visible nodes, each indented by its level. Enter or a
 * double click toggles an expandable node (a click too with toggleOnClick) and confirms a leaf
 * ([onConfirm]); Right expands, Left collapses or goes to the parent; with multi-selection Space
 * adds the cursor row to the selection. Selection and cursor stay on their nodes when rows change.
 */
@Composable
fun ElnoviaContext.TreeView(
  roots: List<TreeItem>,
  options: TreeViewOptions,
  modifier: Modifier = Modifier,
  expansions: StateCell<TreeExpansions> = state { TreeExpansions() },
  onConfirm: HandlerScope.(TreePath) -> Unit = {},
) {
  val linearizedState = state { LinearizedListState<TreeListItem, TreePath>() }
  val treeListItems = cell { flatten(roots, read(expansions)) }
  val items = read(treeListItems)
  val listState = state { ListState() }
  val cursor = state { AnyIndex.First }
  val linearized = read(linearizedState)
  val selection = read(listState).selection
  val cursorIndex = read(cursor)
  // Runs after each composition, using the values read in it. Example: rows [A, B, C] with C
  // selected at 2; expanding A gives [A, A1, A2, B, C], pathAt(2) is C and indexOf gives 4, so the
  // selection becomes {4}. Selected nodes that are no longer visible are dropped. A cursor whose
  // node is gone keeps its index.
  SideEffect {
    if (linearized.items != items) {
      // Rows changed: put the list's selection and cursor back on the nodes they were on.
      fun indexOf(path: TreePath) = items.indexOfFirst { it.path == path }.takeIf { it >= 0 }
      // The list's indices (possibly set in this frame, e.g. by the click that expanded a node) are into the rows it showed.
      fun pathAt(i: Int) = linearized.items.getOrNull(i)?.path
      listState.update { it.copy(selection = selection.mapNotNull { i -> pathAt(i)?.let(::indexOf) }.toSet()) }
      pathAt(cursorIndex)?.let(::indexOf)?.let { i -> cursor.update { i } }
      linearizedState.update { it.copy(items = items) }
    }
    else {
      // The rows are unchanged, so the selection is stored as paths, which LinearizedMemo checks
      // the neighbours against.
      linearizedState.update { it.copy(selection = selection.mapNotNull { i -> items.getOrNull(i)?.path }.toSet()) }
    }
  }
  // Lets the long-lived pointer, focus and key handlers below read the latest rows instead of the
  // rows captured when they were created.
  val currentItems = rememberUpdatedState(items)
  // The confirm callback hands leaves to onConfirm. It toggles an expandable node only for a
  // keyboard confirm or when toggleOnClick is off. With toggleOnClick on, the pointer handler has
  // already toggled the node on release, and a second toggle would undo it.
  val model = ListModel(
    items = items,
    renderer = { item, opts ->
      val row = TreeListItemContent(expansions, item, linearizedState, options, treeListItems, currentItems.value.indexOf(item), options.indentLeaves)
      val toggleOnClick = if (options.toggleOnClick && item.treeItem.expandable) Modifier.pointerInput(item.path) {
        // Keyed by the path, so the handler restarts when the row's node changes. With
        // requireUnconsumed = false it also sees presses the list has already consumed. The node
        // toggles on release, and a cancelled press does nothing.
        awaitEachGesture {
          awaitFirstDown(requireUnconsumed = false)
          if (waitForUpOrCancellation() != null) expansions.toggle(item)
        }
      } else Modifier
      withModifier(Modifier.padding(vertical = options.spacing / 2).then(toggleOnClick)) { row(this, opts) }
    },
    state = listState,
    focusedIndexCell = cursor,
    options = ListOptions(
      speedSearchOptions = options.speedSearchOptions,
      layoutStrategy = options.layoutStrategy,
      contentPadding = options.contentPadding,
      selectFirstItem = options.selectFirstItem,
      updateSelectionWithCursor = options.updateSelectionWithCursor,
      multiSelectionEnabled = options.multiSelectionEnabled,
      homeEndActionsEnabled = options.homeEndActionsEnabled,
      confirmOnClick = options.confirmOnClick,
      fadeOptions = options.fadeOptions,
    ),
    onConfirm = { item ->
      if (!item.treeItem.expandable) onConfirm(item.path)
      else if (initiator == Initiator.KeyboardEvent || !options.toggleOnClick) expansions.toggle(item)
    },
    presentation = { it.path.keys.last().toString() },
  )
  val keys = Modifier
    .onFocusChanged {
      // Selects the first row on gaining focus only if nothing is selected yet and there are rows,
      // so focus coming back keeps an existing selection.
      if (it.hasFocus && options.selectFirstItemOnFocus && listState.value.selection.isEmpty() && currentItems.value.isNotEmpty()) {
        cursor.update { 0 }
        listState.update { s -> s.copy(selection = setOf(0)) }
      }
    }
    .onPreviewKeyEvent { event ->
      val rows = currentItems.value
      // Clamped because the cursor may still point past rows that a collapse has just removed.
      val at = cursor.value.coerceAtMost(rows.lastIndex)
      val item = rows.getOrNull(at)
      // Only key-downs with a row under the cursor are handled. Returning false lets the list and
      // other handlers see the event.
      if (event.type != KeyEventType.KeyDown || item == null) return@onPreviewKeyEvent false
      val expanded = item.path in expansions.value.expanded
      fun moveTo(index: Int) {
        cursor.update { index }
        if (options.updateSelectionWithCursor) listState.update { it.copy(selection = setOf(index)) }
      }
      when {
        // Right expands a collapsed expandable node. On an expanded node it moves to the next row,
        // which is the node's first child when it has one. Otherwise the event passes on.
        event.key == Key.DirectionRight && options.keyboardToggleActionEnabled ->
          if (item.treeItem.expandable && !expanded) expansions.toggle(item) else if (expanded && at + 1 <= rows.lastIndex) moveTo(at + 1) else return@onPreviewKeyEvent false
        // Left collapses an expanded collapsable node, or else moves to the parent's row. A root
        // has no parent row, so the event passes on.
        event.key == Key.DirectionLeft && options.keyboardToggleActionEnabled ->
          if (expanded && item.treeItem.collapsable) expansions.toggle(item)
          else rows.indexOfFirst { it.path == item.path.parent }.takeIf { it >= 0 }?.let(::moveTo) ?: return@onPreviewKeyEvent false
        // Space adds the cursor row to the selection or removes it, and leaves the cursor where it
        // is.
        event.key == Key.Spacebar && options.keyboardSelectActionEnabled && options.multiSelectionEnabled ->
          listState.update { it.copy(selection = if (at in it.selection) it.selection - at else it.selection + at) }
        else -> return@onPreviewKeyEvent false
      }
      // Returning true consumes the event, so the list does not act on it as well.
      true
    }
  ListView(model, modifier.then(keys))
}

/**
 * A tree row: indented by [opts]' level, a chevron on expandable nodes (pointing down while
 * expanded) or room for one on leaves if they are indented, then [text], in the item-cell colours.
 */
@Composable
fun ElnoviaContext.treeItemCell(text: String, opts: TreeItemOpts) {
  val colors = itemCellColors(opts)
  // The start padding is the item's calculateXOffset at its level, 32dp at level 2 by default. It
  // sits inside the rounded fill, so the highlight spans the full width.
  withModifier(Modifier.fillMaxWidth().background(colors.fill, RoundedCornerShape(4.dp)).padding(start = opts.calculateXOffset(opts.level), end = 8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      if (opts.isExpandable) {
        // At rotation 0 the chevron points right; 90 turns it down.
        Icon(ThemeKeys.chevronRightIcon, palette = mapOf("icon" to colors.text), rotation = rememberUpdatedState(if (opts.isExpanded) 90f else 0f))
      }
      else if (opts.indentLeaves) {
        Spacer(Modifier.size(16.dp))
      }
      UiText(text, color = colors.text)
    }
  }
}

/*
 * Renders one row of a tree list view by wrapping the tree item's own content lambda. On each
 * invocation it memoizes whether the row is expanded and a pair of neighbouring-selection flags,
 * then merges these with the list's focus, hover, selection, cursor and matcher state into a
 * TreeItemOpts. It passes that to the item's content along with the item's path.
 */
package elnovia.ui.components.tree

import androidx.compose.runtime.Composable
import elnovia.Cell
import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.memo
import elnovia.ui.components.list.ListItemOpts

internal class TreeListItemContent(
  private val expansions: Cell<TreeExpansions>,
  private val item: TreeListItem,
  private val linearizedState: StateCell<LinearizedListState<TreeListItem, TreePath>>,
  private val options: TreeViewOptions,
  private val treeListItems: Cell<List<TreeListItem>>,
  private val index: Int,
  private val indentLeaves: Boolean,
) : @Composable (ElnoviaContext, ListItemOpts) -> Unit {
  @Composable override fun invoke(context: ElnoviaContext, listItemOpts: ListItemOpts) {
    val isExpanded =
      memo(
        context,
        IsExpandedMemo(expansions, item),
      )
    // The memo yields a pair destructured into two flags, derived from the linearized state, the
    // options, the full item list and this row's index.
    val (hasSelectionAbove, hasSelectionBelow) =
      memo(
        context,
        LinearizedMemo(
          linearizedState,
          options,
          item,
          treeListItems,
          index,
        ),
      )
    // Rows count as expandable only when both expandable and collapsable are set, and the active
    // indication is disabled exactly when the cursor does not drive selection.
    TreeItemOpts(
      isFocused = listItemOpts.isFocused,
      isHovered = listItemOpts.isHovered,
      isSelected = listItemOpts.isSelected,
      isCursor = listItemOpts.isCursor,
      hasSelectionAbove = hasSelectionAbove,
      hasSelectionBelow = hasSelectionBelow,
      isExpanded = isExpanded,
      isExpandable = item.treeItem.expandable && item.treeItem.collapsable,
      level = item.level,
      indentLeaves = indentLeaves,
      disableActiveIndication = !options.updateSelectionWithCursor,
      calculateXOffset = item.treeItem.calculateXOffset,
      matcher = listItemOpts.matcher,
    ).let { opts -> (item.treeItem.content)(context, item.path, opts) }
  }
}

/*
 * Data shared by the tree view. Items describe nodes, paths name a node by the chain of keys from
 * its root, and the expansion set holds the open paths. Two function objects derive facts about a
 * row from cells the view owns: whether its node is expanded, and whether the rows next to it in
 * the flattened list are selected.
 */
package elnovia.ui.components.tree

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import fleet.compose.theme.components.ItemOpts

import elnovia.Cell
import elnovia.ElnoviaContext
import elnovia.StateCell

/** The keys from a root down to a node. */
data class TreePath(val keys: List<Any>) {
  /**
   * Appends [key], so [a].child(b) is [a, b]. Siblings with equal keys get equal paths, so they
   * expand and select together.
   */
  fun child(key: Any): TreePath = TreePath(keys + key)
  /**
   * Null for a path of one key (a root) and for an empty path; [a, b, c] gives [a, b].
   */
  val parent: TreePath? get() = if (keys.size > 1) TreePath(keys.dropLast(1)) else null
}

/** The paths of the expanded nodes. */
data class TreeExpansions(val expanded: Set<TreePath> = emptySet())

/**
 * A node of a tree: its [key] among its siblings, its [children], whether it can be expanded and
 * collapsed, the indent of its [content] per level, and the content drawn for its row.
 */
data class TreeItem(
  val key: Any,
  val children: List<TreeItem> = emptyList(),
  val expandable: Boolean = children.isNotEmpty(),
  val collapsable: Boolean = true,
  val calculateXOffset: (level: Int) -> Dp = { it * 16.dp },
  val content: @Composable ElnoviaContext.(TreePath, TreeItemOpts) -> Unit,
)

/** A visible node in the flattened tree: the item, its path and its depth (roots are 0). */
data class TreeListItem(val treeItem: TreeItem, val path: TreePath, val level: Int)

/** The rows a list showed last, and its selection by row key. */
data class LinearizedListState<T, K>(
  val items: List<T> = emptyList(),
  val selection: Set<K> = emptySet(),
)

/** Row flags of a tree row: the list's flags plus expansion, depth and neighbour selection. */
data class TreeItemOpts(
  override val isFocused: Boolean,
  override val isHovered: Boolean,
  override val isSelected: Boolean,
  override val isCursor: Boolean,
  val hasSelectionAbove: Boolean,
  val hasSelectionBelow: Boolean,
  val isExpanded: Boolean,
  val isExpandable: Boolean,
  val level: Int,
  val indentLeaves: Boolean,
  val disableActiveIndication: Boolean,
  val calculateXOffset: (level: Int) -> Dp,
  val matcher: ((String) -> IntRange?)?,
) : ItemOpts

/** Whether [item]'s node is expanded. */
internal class IsExpandedMemo(
  private val expansions: Cell<TreeExpansions>,
  private val item: TreeListItem,
) : (ElnoviaContext) -> Boolean {
  /**
   * True when the item's path is in the expanded set read from [expansions]. Collapsing an
   * ancestor removes only the ancestor's path, so a descendant keeps its own entry and reopens
   * expanded.
   */
  override fun invoke(context: ElnoviaContext): Boolean = item.path in context.read(expansions).expanded
}

/** Whether the rows above and below row [index] are selected (with multi-selection only). */
internal class LinearizedMemo(
  private val linearizedState: StateCell<LinearizedListState<TreeListItem, TreePath>>,
  private val options: TreeViewOptions,
  private val item: TreeListItem,
  private val treeListItems: Cell<List<TreeListItem>>,
  private val index: Int,
) : (ElnoviaContext) -> Pair<Boolean, Boolean> {
  /**
   * Gives (false, false) when multi-selection is off or when the row at [index] no longer holds
   * this item's path, for example after the rows shifted. Otherwise, with rows [A, B, C] and
   * selection {A, C}, index 1 gives (true, true). Index 0 gives (false, false), because there is
   * no row above and B is not selected.
   */
  override fun invoke(context: ElnoviaContext): Pair<Boolean, Boolean> {
    val items = context.read(treeListItems)
    if (!options.multiSelectionEnabled || items.getOrNull(index)?.path != item.path) return Pair(false, false)
    val selection = context.read(linearizedState).selection
    return Pair(
      items.getOrNull(index - 1)?.let { it.path in selection } == true,
      items.getOrNull(index + 1)?.let { it.path in selection } == true,
    )
  }
}

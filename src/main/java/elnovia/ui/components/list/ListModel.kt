/*
 * Defines the data a list is built from: per-row flags for renderers, index constants, the
 * selection and scroll-command state, speed search and layout options, and the model with its
 * derived rows. When a driving input field is configured, the model filters its items by that
 * field's text. count, nth and confirmFocused then work with positions among the matching rows,
 * while rows returns model indices. The list view copies a model with speed search turned off and
 * its items already filtered, so in that copy positions and item indices are the same.
 */
package elnovia.ui.components.list

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import andel.text.charSequence

import fleet.compose.theme.components.ItemOpts

import elnovia.Cell
import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.StateCell
import elnovia.model.components.TextInputData
import elnovia.state
import elnovia.ui.components.FadeOptions
import elnovia.ui.events.HandlerScope

/** Row flags handed to an item renderer; [matcher] finds the speed-search match in a text. */
data class ListItemOpts(
  override val isFocused: Boolean,
  override val isHovered: Boolean,
  override val isSelected: Boolean,
  override val isCursor: Boolean,
  val matcher: ((String) -> IntRange?)? = null,
) : ItemOpts

/** Positions in a list: the first and the last item (clamped to the list), or an index. */
object AnyIndex {
  const val First = 0
  /**
   * ListActions.moveTo clamps this to the last row: with 5 rows it lands on index 4.
   */
  const val Last = Int.MAX_VALUE
  /**
   * Passes a position through unchanged.
   */
  fun Index(index: Int): Int = index
}

/** Asks the list to bring the item at model index [index] into view. */
data class ListScrollCommand(val index: Int)

/** Selected positions and a pending scroll command. */
data class ListState(
  val selection: Set<Int> = emptySet(),
  val scrollCommand: ListScrollCommand? = null,
)

/** Speed search: none, or typing filters the list by a query held in the list or in [filterStateCell]. */
sealed class SpeedSearchOptions {
  object None : SpeedSearchOptions()

  /**
   * [filter] is true while the list's own search is active. With [filterStateCell] the query is that
   * input's text; [hideSearchField] hides the list's own search field.
   */
  data class Custom(
    val filter: StateCell<Boolean>,
    val filterStateCell: StateCell<TextInputData>? = null,
    val hideSearchField: Boolean = false,
  ) : SpeedSearchOptions()
}

/** How a list lays out its rows. */
sealed class ListViewLayoutStrategy {
  /**
   * Every row is laid out; rows with the same height key are taken to be of equal height until
   * measured. With [fillMaxWidth] the list takes all the width offered, else the widest row's.
   */
  data class EagerHeightKeyApproximation(val fillMaxWidth: Boolean = false) : ListViewLayoutStrategy()
}

/**
 * Behaviour switches of a list. selectFirstItem lets the first selectable row be selected while
 * nothing is selected, updateSelectionWithCursor makes cursor moves replace the selection, and
 * multiSelectionEnabled lets a Ctrl or Meta click toggle rows. homeEndActionsEnabled lets Home and
 * End move the cursor, and confirmOnClick confirms on a single click. contentPadding pads the
 * scroll target, and fadeOptions goes to the scroll container.
 */
data class ListOptions(
  val speedSearchOptions: SpeedSearchOptions = SpeedSearchOptions.None,
  val layoutStrategy: ListViewLayoutStrategy = ListViewLayoutStrategy.EagerHeightKeyApproximation(),
  val contentPadding: PaddingValues = PaddingValues(0.dp),
  val selectFirstItem: Boolean = true,
  val updateSelectionWithCursor: Boolean = true,
  val multiSelectionEnabled: Boolean = false,
  val homeEndActionsEnabled: Boolean = true,
  val confirmOnClick: Boolean = false,
  val fadeOptions: FadeOptions? = null,
)

/**
 * The items of a list with their renderer, state cells and callbacks. [searchData] is the speed
 * search query while one is active; [index] maps a model index to its position in this list.
 */
data class ListModel<T>(
  val items: List<T>,
  val renderer: @Composable ElnoviaContext.(T, ListItemOpts) -> Unit,
  val state: StateCell<ListState>,
  val focusedIndexCell: StateCell<Int>,
  val options: ListOptions = ListOptions(),
  val onConfirm: HandlerScope.(T) -> Unit = {},
  val selectableFn: ReadScope.(T) -> Boolean = { true },
  val heightKeyFn: ReadScope.(T) -> Any = { Unit },
  val presentation: (T) -> String = { it.toString() },
  val searchData: Cell<String?> = NoSearch,
  val index: (Int) -> Int? = { it },
) {
  /** The text of the field that drives the speed search ([SpeedSearchOptions.Custom.filterStateCell]); null while empty. */
  val fieldQuery: String?
    get() = (options.speedSearchOptions as? SpeedSearchOptions.Custom)?.filterStateCell
      ?.value?.editor?.document?.text?.view()?.charSequence()?.toString()?.takeIf { it.isNotEmpty() }

  /** Model indices of the items whose text contains [query] (all of them when it is null). */
  fun rows(query: String? = fieldQuery): List<Int> =
    items.indices.filter { query == null || presentation(items[it]).contains(query, ignoreCase = true) }

  /** The rows shown, which the focused index counts in: those [fieldQuery] leaves, else all. */
  val count: Int get() = fieldQuery?.let { rows(it).size } ?: items.size
  // The item at a position among the rows that count counts. With a field query the matching rows
  // are computed once each time nth is read: items apple, Banana, cherry with the query "an" give
  // rows [1], so count is 1 and nth(0) is Banana.
  val nth: (Int) -> T get() = fieldQuery?.let { q -> rows(q).let { r -> { i: Int -> items[r[i]] } } } ?: items::get
}

/** Calls onConfirm with the focused row (see [ListModel.count]) if it is selectable; false when it is not or there is none. */
fun <T> ListModel<T>.confirmFocused(scope: HandlerScope): Boolean {
  // With no rows there is nothing to confirm.
  if (count == 0) return false
  // A stale focused index is clamped into the rows: focused 7 with 3 rows confirms row 2.
  val item = nth(focusedIndexCell.value.coerceIn(0, count - 1))
  // selectableFn is evaluated with ElnoviaContext as its read scope.
  if (!selectableFn(ElnoviaContext, item)) return false
  onConfirm(scope, item)
  return true
}

/**
 * Default searchData, which always reads null, so there is no query to highlight unless a search
 * cell is given.
 */
private object NoSearch : Cell<String?> {
  override fun ReadScope.read(): String? = null
}

/** A list model over [items] with fresh state cells; the cursor starts on the first item. */
@Composable
fun <T> ElnoviaContext.listModel(
  items: List<T>,
  options: ListOptions = ListOptions(),
  onConfirm: HandlerScope.(T) -> Unit = {},
  selectableFn: ReadScope.(T) -> Boolean = { true },
  heightKeyFn: ReadScope.(T) -> Any = { Unit },
  presentation: (T) -> String = { it.toString() },
  renderer: @Composable ElnoviaContext.(T, ListItemOpts) -> Unit,
): ListModel<T> = ListModel(
  items = items,
  renderer = renderer,
  state = state { ListState() },
  focusedIndexCell = state { AnyIndex.First },
  options = options,
  onConfirm = onConfirm,
  selectableFn = selectableFn,
  heightKeyFn = heightKeyFn,
  presentation = presentation,
)

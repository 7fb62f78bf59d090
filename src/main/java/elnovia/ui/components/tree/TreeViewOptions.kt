/*
 * Holds the settings for a tree view. Every property except spacing has a default, so callers must
 * always supply spacing.
 */
package elnovia.ui.components.tree

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import elnovia.ui.components.FadeOptions
import elnovia.ui.components.list.ListViewLayoutStrategy
import elnovia.ui.components.list.SpeedSearchOptions

/**
 * keyboardSelectActionEnabled defaults to the negation of the updateSelectionWithCursor value
 * actually passed, so it is false under defaults and true when updateSelectionWithCursor is false,
 * unless set explicitly.
 */
data class TreeViewOptions(
  val confirmOnClick: Boolean = false,
  val toggleOnClick: Boolean = false,
  val selectFirstItem: Boolean = true,
  val selectFirstItemOnFocus: Boolean = true,
  val updateSelectionWithCursor: Boolean = true,
  val indentLeaves: Boolean = true,
  val speedSearchOptions: SpeedSearchOptions = SpeedSearchOptions.None,
  val multiSelectionEnabled: Boolean = false,
  val homeEndActionsEnabled: Boolean = true,
  val keyboardSelectActionEnabled: Boolean = !updateSelectionWithCursor,
  val keyboardToggleActionEnabled: Boolean = true,
  val contentPadding: PaddingValues = PaddingValues(0.dp),
  val fadeOptions: FadeOptions? = null,
  val spacing: Dp,
  val layoutStrategy: ListViewLayoutStrategy = ListViewLayoutStrategy.EagerHeightKeyApproximation(),
)

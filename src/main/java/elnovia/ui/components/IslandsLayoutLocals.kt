/*
 * Holds Compose composition locals that carry layout style choices down the UI tree; any reader
 * gets the default given here unless an enclosing provider supplies another value.
 */
package elnovia.ui.components

import androidx.compose.runtime.compositionLocalOf

object IslandsLayoutLocals {
  /**
   * Because these are built with compositionLocalOf, changing a provided value recomposes only the
   * composables that read that local.
   */
  val LocalIsIslandsEnabled = compositionLocalOf { true }
  val LocalSplitterStyle = compositionLocalOf { SplitterStyle.Highlight }
  val LocalTreeItemStyle = compositionLocalOf { TreeItemStyle.RoundWithoutRightClipping }
  val LocalListItemsStyle = compositionLocalOf { ListItemsStyle.Round }
  val LocalScrollbarStyle = compositionLocalOf { ScrollbarStyle.Round }
  val LocalMainToolbarStyle = compositionLocalOf { MainToolbar.New }
  val LocalProgressStyle = compositionLocalOf { ProgressIndicators.New }
  val UseRoundedSelection = compositionLocalOf { true }
  val LocalTabsStyle = compositionLocalOf { TabsStyle.New }
  val LocalMenuItemsStyle = compositionLocalOf { MenuItemsStyle.New }
}

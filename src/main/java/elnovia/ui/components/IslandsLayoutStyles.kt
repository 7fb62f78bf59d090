/*
 * Enum choices for the look of layout parts; Scroll reads ScrollbarStyle to give its thumb round
 * or square corners.
 */
package elnovia.ui.components

/** Splitter look: a full separator line, or only a highlight on hover and press. */
enum class SplitterStyle { Full, Highlight }

enum class TreeItemStyle { RoundWithoutRightClipping }

enum class ListItemsStyle { Round }

enum class ScrollbarStyle { Round }

enum class MainToolbar { New }

enum class ProgressIndicators { New, Old }

enum class TabsStyle { New }

enum class MenuItemsStyle { New }

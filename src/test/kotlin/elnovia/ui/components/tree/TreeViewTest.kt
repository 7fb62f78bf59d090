/*
 * Tests a tree view whose cells record their bounds under the last key of their path. Expanding
 * and collapsing therefore show up as keys appearing in, or leaving, Bounds. Indentation is
 * measured with inkStart, which finds the left-most dark pixel in a row. The test then moves
 * selection and expansion by clicks and arrow keys, and reads the focused background from the
 * pixel just inside each row's left edge.
 */
package elnovia.ui.components.tree

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.Ui
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import elnovia.ui.withModifier
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TreeViewTest {
  private val b = Bounds()

  /**
   * Builds a node whose cell is wrapped in a tracking modifier keyed by the last key of the node's
   * path, which is the node's own key.
   */
  private fun node(key: String, vararg children: TreeItem) = TreeItem(key, children.toList()) { path, opts ->
    withModifier(Modifier.track(b, path.keys.last())) { treeItemCell(key, opts) }
  }

  /** The left edge of the first dark pixel (chevron or text) in [r]. */
  private fun Ui.inkStart(r: Rect): Float = pixels(r) { it.red < 0.6f && it.green < 0.6f }.minOf { it.first }.toFloat()

  /** Nodes indented by level; click and keys expand and collapse; the selected row is drawn selected. */
  @Test
  fun treeExpandsCollapsesAndIndents() {
    ui({
      TreeView(listOf(node("a", node("a1"), node("a2")), node("b")), TreeViewOptions(toggleOnClick = true, spacing = 0.dp),
        Modifier.size(200.dp, 150.dp))
    }) {
      assertTrue(b.has("b"))
      assertFalse(b.has("a1"))
      click(b["a"])
      assertTrue(b.has("a1") && b.has("a2"))
      assertTrue(b["a1"].top > b["a"].top && b["b"].top > b["a2"].top)
      // a1 is one level deeper than a, so its ink must start more than 10 px further right.
      assertTrue(inkStart(b["a1"]) > inkStart(b["a"]) + 10)
      click(b["b"])
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundFocused], edge(b["b"], 2)))
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundDefault], edge(b["a2"], 2)))
      // Up from b selects a2, the row above it. Left on the leaf a2 then moves to its parent a, a
      // second Left collapses a, and Right expands it again.
      key(Key.DirectionUp)
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundFocused], edge(b["a2"], 2)))
      key(Key.DirectionLeft)
      assertTrue(near(lightTheme[ThemeKeys.listItemBackgroundFocused], edge(b["a"], 2)))
      key(Key.DirectionLeft)
      assertFalse(b.has("a1"))
      key(Key.DirectionRight)
      assertTrue(b.has("a1"))
    }
  }
}

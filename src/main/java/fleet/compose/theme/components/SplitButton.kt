/*
 * Places four children in a custom Layout: a shared border, a separator, the left action button
 * and the right popup button. Both buttons get borderless colours and a shape with the inner
 * corners cut away, so the border box draws the only outline. Each half's focus goes into its own
 * state. The placement block gets both focus states, which lets it draw the focused half above the
 * border. The right half flips the popup's open flag.
 */
package fleet.compose.theme.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import elnovia.ElnoviaContext
import elnovia.state
import elnovia.ui.components.PopupBuilder
import elnovia.ui.components.withCloseablePopup
import elnovia.ui.events.HandlerScope

/**
 * A button of two parts in one border: the left one shows [text] and calls [onClick]; the right
 * one, a chevron, opens [popupBuilder]. The part that has focus is drawn above the border.
 */
@Composable
fun ElnoviaContext.SplitButton(
  text: String,
  onClick: HandlerScope.() -> Unit,
  popupBuilder: PopupBuilder,
  modifier: Modifier = Modifier,
  style: ButtonStyle = buttonStyle(),
  enabled: Boolean = true,
) {
  val leftHasFocus = state { SplitButtonNoFocus() }
  val rightHasFocus = state { SplitButtonNoFocus() }
  // Keyed on the state object, so the focus callback is rebuilt only if that object changes, not
  // on every recomposition.
  val leftFocusChanged = remember(leftHasFocus) { SplitButtonLeftFocusChanged(leftHasFocus) }
  val rightFocusChanged = remember(rightHasFocus) { SplitButtonRightFocusChanged(rightHasFocus) }
  val shown = state { false }
  val c = style.colors
  val d = style.decorations
  val shape = d.shape
  // Only a corner-based shape can have its inner corners squared off so the halves meet flush. Any
  // other shape is used whole for both halves.
  val leftShape = (shape as? CornerBasedShape)?.copy(topEnd = ZeroCornerSize, bottomEnd = ZeroCornerSize) ?: shape
  val rightShape = (shape as? CornerBasedShape)?.copy(topStart = ZeroCornerSize, bottomStart = ZeroCornerSize) ?: shape
  // The parts draw no border of their own: the common one is drawn around both.
  val borderless = c.copy(
    foregroundDefault = Color.Transparent,
    foregroundHovered = Color.Transparent,
    foregroundPressed = Color.Transparent,
    disabledForeground = Color.Transparent,
  )
  // The measure block reaches children by index, so the content must keep the order border,
  // separator, left, right.
  Layout(
    content = {
      Box(Modifier.border(d.focusFrameWidth, if (enabled) c.foregroundDefault else c.disabledForeground, shape))
      Box(contentAlignment = Alignment.Center) { SplitButtonSeparator(if (enabled) c.separatorDefault else c.separatorDisabled)(this) }
      Button(
        onClick,
        Modifier.onFocusChanged { leftFocusChanged(this@SplitButton, it) },
        ButtonStyle(d.copy(shape = leftShape), borderless),
        enabled,
      ) { colors -> SplitButtonLeftLabel(text, style)(this, colors) }
      withCloseablePopup(visibility = shown, provideContent = popupBuilder) {
        // The right half's minimum width is the button height, so the chevron half is at least as
        // wide as it is tall.
        Button(
          { shown.update { !it } },
          Modifier.onFocusChanged { rightFocusChanged(this@SplitButton, it) },
          ButtonStyle(d.copy(shape = rightShape, minWidth = d.height), borderless),
          enabled,
        ) { colors ->
          Row(verticalAlignment = Alignment.CenterVertically) { SplitButtonPopupChevron(enabled, style)(this@SplitButton, colors, read(shown)) }
        }
      }
    },
    modifier = modifier,
  ) { measurables, constraints ->
    val loose = constraints.copy(minWidth = 0, minHeight = 0)
    // The halves are measured with the minimums removed, so incoming minimum constraints never
    // stretch either half. The total size is built from their sum.
    val left = measurables[2].measure(loose)
    val right = measurables[3].measure(loose)
    // Example: a left half 24 high and a right half 28 high give a common height of 28. The
    // separator is then fixed to that height.
    val height = maxOf(left.height, right.height)
    val separator = measurables[1].measure(Constraints(minHeight = height, maxHeight = height))
    val width = left.width + separator.width + right.width
    // The border is measured last, at exactly the combined size. For example, 80 + 1 + 28 gives a
    // width of 109, so the border encloses both halves and the separator.
    val border = measurables[0].measure(Constraints.fixed(width, height))
    layout(width, height, placementBlock = SplitButtonPlacement(read(leftHasFocus), read(rightHasFocus), border, separator, left, right))
  }
}

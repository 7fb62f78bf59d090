/*
 * Renders a simple button's content as the body of a Row. The inputs are fixed when the object is
 * built, and invoking it with a RowScope draws them from left to right: a leading spinner or icon,
 * the label or loading text, an animated hint, then a trailing icon. While isLoading is set, the
 * spinner and loadingText take the place of the leading icon and text. Every child reads theme
 * values through ElnoviaContext.Default.
 */
package fleet.compose.theme.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.text.FontFeatureTag
import fleet.compose.theme.text.TextSpec
import elnovia.ElnoviaContext
import elnovia.model.ThemeKey

internal class SimpleButtonContentRow(
  private val iconSide: IconSide,
  private val isLoading: Boolean,
  private val iconSize: DpSize?,
  private val textColor: Color,
  private val iconKey: ThemeKey<String>?,
  private val palette: Map<String, Color>,
  private val text: String?,
  private val loadingText: String,
  private val textStyle: ThemeKey<TextSpec>,
  private val fontFeatures: Map<FontFeatureTag, Int>,
  private val hintText: String?,
  private val hintTextColor: Color,
) : @Composable (RowScope) -> Unit {
  @Composable override operator fun invoke(row: RowScope) {
    with(ElnoviaContext.Default) {
      // This block also runs while loading when iconSide is Right, so the spinner always comes
      // first. The trailing icon is then still drawn at the end if iconKey is set.
      if (iconSide == IconSide.Left || isLoading) {
        if (isLoading) {
          ProgressSpinner(
            size = iconSize ?: getDefaultIconSize(),
            color = textColor,
          )
        } else if (iconKey != null) {
          Icon(
            iconKey,
            iconSize ?: getDefaultIconSize(),
            palette = palette,
          )
        }
        // This parses as (iconKey != null && text != null) || isLoading. An icon with no text gets
        // no gap, while the spinner always gets one before loadingText.
        if (iconKey != null && text != null || isLoading) {
          Spacer(Modifier.width(4.dp))
        }
      }
      if (isLoading) {
        UiText(
          loadingText,
          textColor,
          textStyle,
          fontFeatures = fontFeatures,
          modifier = Modifier.pointerHoverIcon(icon = PointerIcon.Default),
        )
      } else if (text != null) {
        UiText(
          text,
          textColor,
          textStyle,
          fontFeatures = fontFeatures,
          modifier = Modifier.pointerHoverIcon(icon = PointerIcon.Default),
        )
      }

      // Visibility follows whether hintText is non-null, so the hint fades and expands in when it
      // is set and shrinks out when it is cleared. It is called on row to use the RowScope variant
      // of AnimatedVisibility.
      row.AnimatedVisibility(
        visible = hintText != null,
        enter = fadeIn() + expandHorizontally(),
        exit = shrinkHorizontally() + fadeOut(),
      ) {
        with(ElnoviaContext.Default) {
          if (hintText != null) {
            if (iconKey != null || text != null) {
              // The 4dp gap is added only when an icon or text sits before the hint.
              Spacer(Modifier.width(4.dp))
            }
            UiText(hintText, hintTextColor, fontFeatures = fontFeatures)
          }
        }
      }

      if (iconSide == IconSide.Right) {
        if (iconKey != null && text != null) {
          // The trailing gap is 2dp, narrower than the 4dp leading gap, and is added only when
          // there is text to separate from the icon.
          Spacer(Modifier.width(2.dp))
        }
        if (iconKey != null) {
          Icon(
            iconKey,
            iconSize ?: getDefaultIconSize(),
            palette = palette,
          )
        }
      }
    }
  }
}

/*
 * Builds the modifiers that give popups their look: a shadow, a clip to the popup shape, and a
 * fill with an optional border. Fill and border colors come from the current theme by key.
 */
package fleet.compose.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Thickness
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.ui.ShadowSize
import fleet.compose.theme.ui.largeShadow
import fleet.compose.theme.ui.shadow

import elnovia.ElnoviaContext
import elnovia.model.ThemeKey

@Suppress("IncorrectStyleProperty")
@get:Composable
val ElnoviaContext.DefaultPopupModifier: Modifier
  get() {
    // With the defaults this yields the popupBackground fill, 6dp rounded corners, a medium shadow
    // and a thin popupBorder border.
    return popupModifier(ThemeKeys.popupBackground)
  }

@Composable
fun ElnoviaContext.popupModifier(fillKey: ThemeKey<Color>,
                               shape: Shape = RoundedCornerShape(6.dp),
                               shadow: Shadow = with(ShadowSize) { medium },
                               borderKey: ThemeKey<Color>? = ThemeKeys.popupBorder,
                               borderThickness: Dp = Thickness.thin,
                               ): Modifier {
  val theme = LocalTheme.current
  // The shadow comes before the clip, so the clip does not cut it off. The fill and border after
  // it stay inside the shape.
  val base = Modifier.shadow(shadow, shape).clip(shape)
  // A null borderKey drops the border and uses a plain background in the shape. In that case
  // borderThickness has no effect.
  return if (borderKey != null) {
    base.surface(theme[fillKey], borderThickness, theme[borderKey], shape)
  }
  else {
    base.background(theme[fillKey], shape)
  }
}

/**
 * There is no fill and no clip here, only a large shadow and a thin border in the theme's border
 * color. The caller must supply the background.
 */
@Composable
fun ElnoviaContext.themedShadow(shape: Shape): Modifier = Modifier.largeShadow(shape)
  .border(Thickness.thin, theme[ThemeKeys.border], shape)

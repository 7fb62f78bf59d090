/*
 * Renders every banner style, and then the inline banner, and checks each by pixels. The border
 * and background must match light-theme keys, a cyan box stands for the actions, and a dark pixel
 * near the left stands for the icon. Every banner sits inside contextActions(cancel), so its close
 * button is expected to perform the Cancel action. The cancel counter records each performed
 * Cancel, and checkBanner compares it before and after clicking the close button.
 */
package fleet.compose.theme.components.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import elnovia.model.ActionId
import elnovia.model.CommonTrigger
import elnovia.model.buildAction
import elnovia.ui.testing.Bounds
import elnovia.ui.testing.Ui
import elnovia.ui.testing.lightTheme
import elnovia.ui.testing.near
import elnovia.ui.testing.track
import elnovia.ui.testing.ui
import elnovia.ui.withModifier
import fleet.compose.foundation.contextActions
import fleet.compose.theme.keys.ThemeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BannerTest {
  private val b = Bounds()
  /**
   * Only differences are compared, so the starting value does not matter across tests.
   */
  private var cancelled = 0
  private val cancel = buildAction(ActionId("test.cancel"), "Cancel") {
    shortcut(CommonTrigger.Cancel)
    // One increment per performed Cancel; this is how checkBanner sees that the close button
    // worked.
    callback { cancelled++; stop() }
  }

  /** Checks the banner at [key]: its background and border, the icon and action drawn, and that its close button performs Cancel. */
  private fun Ui.checkBanner(key: Any, background: Color, border: Color) {
    val r = b[key]
    // edge(r) reads the outermost pixels for the border, and edge(r, 6) reads 6 px further in for
    // the fill.
    assertTrue(near(border, edge(r)), "$key border")
    assertTrue(near(background, edge(r, 6)), "$key background")
    assertTrue(pixels(r) { it == Color.Cyan }.isNotEmpty(), "$key action")
    // The icon is sought in the leftmost 40 px as any dark pixel, with red below 0.6.
    assertTrue(pixels(Rect(r.left, r.top, r.left + 40, r.bottom)) { it.red < 0.6f }.isNotEmpty(), "$key icon")
    val before = cancelled
    // The close button is taken to sit 26 px in from the right edge, at mid height.
    click(r.right - 26, r.center.y)
    assertEquals(before + 1, cancelled, "$key close")
  }

  /** Each style in its colours, with icon, text, actions and a close button that performs Cancel. */
  @Test
  fun bannerStyles() {
    // Gives each style its expected background and border keys. The check loop walks this map, so
    // only these five styles are verified even though every entry is drawn.
    val keys = mapOf(
      BannerStyle.PRIMARY to (ThemeKeys.bannerBackgroundInfo to ThemeKeys.bannerBorderInfo),
      BannerStyle.DANGEROUS to (ThemeKeys.bannerBackgroundDangerous to ThemeKeys.bannerBorderDangerous),
      BannerStyle.WARNING to (ThemeKeys.bannerBackgroundWarning to ThemeKeys.bannerBorderWarning),
      BannerStyle.POSITIVE to (ThemeKeys.bannerBackgroundPositive to ThemeKeys.bannerBorderPositive),
      BannerStyle.AI to (ThemeKeys.bannerBackgroundAi to ThemeKeys.bannerBorderAi),
    )
    ui({
      withModifier(Modifier.contextActions(cancel)) {
        Column {
          BannerStyle.entries.forEach {
            // Each banner is tracked under its style, which is the key checkBanner later receives.
            Banner("Message", it, Modifier.track(b, it), icon = ThemeKeys.sync, showCloseButton = true,
              actions = { Box(Modifier.size(10.dp).background(Color.Cyan)) })
          }
        }
      }
    }, width = 500, height = 400) {
      keys.forEach { (style, k) -> checkBanner(style, lightTheme[k.first], lightTheme[k.second]) }
    }
  }

  /** The inline banner in the inline colours, with the same parts. */
  @Test
  fun inlineBanner() {
    ui({
      withModifier(Modifier.contextActions(cancel)) {
        InlineBanner("Message", Modifier.track(b, "inline"), icon = ThemeKeys.sync, showCloseButton = true,
          actions = { Box(Modifier.size(10.dp).background(Color.Cyan)) })
      }
    }, width = 500) {
      checkBanner("inline", lightTheme[ThemeKeys.bannerInlineBackground], lightTheme[ThemeKeys.bannerInlineBorder])
    }
  }
}

/*
 * Declares the composition locals that theme components read (theme, scale, fonts, font
 * rasterization and analytics), plus composable getters for the theme and the density.
 */
package fleet.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.unit.Density

import fleet.compose.theme.text.FontResources

import elnovia.ElnoviaContext
import elnovia.ReadScope
import elnovia.model.Theme

/** The theme of the UI below; the application root or the test window provides it. */
val LocalTheme: ProvidableCompositionLocal<Theme> = compositionLocalOf { error("No theme provided") }

/** UI scale factor the root was opened with. */
val LocalScale: ProvidableCompositionLocal<Float> = compositionLocalOf { 1f }

/** Font files that text styles look their families up in. */
val LocalFontResources: ProvidableCompositionLocal<FontResources> = staticCompositionLocalOf { FontResources(emptyList()) }

/**
 * A static local: providing a new value recomposes everything under the provider, not only the
 * readers.
 */
val LocalFontRasterizationSettings: ProvidableCompositionLocal<FontRasterizationSettings> =
  staticCompositionLocalOf { FontRasterizationSettings.PlatformDefault }

/**
 * Defaults to NoopAnalytics, so reading it without a provider still yields an Analytics.
 */
val LocalAnalytics: ProvidableCompositionLocal<Analytics> = staticCompositionLocalOf { Analytics.NoopAnalytics }

/** The current theme. */
val ReadScope.theme: Theme
  /**
   * Reading this where no ancestor provides LocalTheme throws "No theme provided".
   */
  @Composable get() = LocalTheme.current

/** The current density. */
val ElnoviaContext.density: Density
  @Composable get() = LocalDensity.current

/** The current density, for code without a context. */
val density: Density
  /**
   * Does the same as the context version, for code without an ElnoviaContext receiver.
   */
  @Composable get() = LocalDensity.current

/** Receives usage reports of components; [NoopAnalytics] drops them. */
interface Analytics {
  /** What a component reports itself as. */
  data class Metadata(val componentType: ComponentType, val id: String?)

  enum class ComponentType { DropDownList }

  object NoopAnalytics : Analytics
}

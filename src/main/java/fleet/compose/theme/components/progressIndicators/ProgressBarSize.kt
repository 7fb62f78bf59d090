/*
 * Height choice for ProgressInline: DEFAULT maps to 24dp and COMPACT to 20dp.
 */
package fleet.compose.theme.components.progressIndicators

enum class ProgressBarSize {
  DEFAULT,
  COMPACT,
}

/*
 * Picks the spinner look: DEFAULT uses the theme spinner tint, ACCENTED uses the sync2 icon.
 */
package fleet.compose.theme.components.progressIndicators

enum class ProgressSpinnerType {
    DEFAULT,
    ACCENTED
}

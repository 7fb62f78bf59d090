/*
 * Read-only progress indicator: a cell that yields ProgressIndicatorState values.
 */
package fleet.compose.theme.components.progressIndicators

import elnovia.Cell

interface ElnoviaProgressIndicator : Cell<ProgressIndicatorState>

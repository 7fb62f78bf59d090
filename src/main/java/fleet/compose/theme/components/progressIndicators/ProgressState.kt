/*
 * Three stages of a progress operation: not started, running and finished.
 */
package fleet.compose.theme.components.progressIndicators

enum class ProgressState {
    NOT_STARTED,
    RUNNING,
    FINISHED
}

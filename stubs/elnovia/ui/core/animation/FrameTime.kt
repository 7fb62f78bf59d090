// Stand-in for the framework's frame clock (elnovia.ui.core.animation): when the current frame started.
package elnovia.ui.core.animation

import kotlin.time.Duration

/**
 * The start time of the frame being drawn, advanced by the host; [source] names who drives it.
 * The latest created clock drives the frames that `elnovia` performs.
 */
class FrameTime(var frameStartedAt: Duration, val source: Any?) {
  init {
    latest = this
  }

  companion object {
    @Volatile
    var latest: FrameTime? = null
      private set

    /** Nanoseconds of the current frame: the latest clock's time, else the system's. */
    fun nanos(): Long = latest?.frameStartedAt?.inWholeNanoseconds ?: System.nanoTime()
  }
}

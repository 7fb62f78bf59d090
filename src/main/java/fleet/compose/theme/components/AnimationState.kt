/*
 * Decodes an animated image with Skia's Codec and plays it as a cold flow of bitmaps, so each
 * collector decodes the frames anew. Each emitted frame waits out its own duration before the next
 * one.
 */
package fleet.compose.theme.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

/** An animated image (e.g. a GIF) decoded by [codec]. */
class AnimationState(val codec: Codec) {
  /** Width over height. */
  val ratio: Float get() = codec.width.toFloat() / codec.height

  /**
   * The frames, each after the previous one's duration; the animation repeats as often as the image
   * says (forever for a repetition count below zero).
   */
  fun imagesFlow(): Flow<ImageBitmap?> = flow {
    val frames = codec.framesInfo
    var round = 0
    do {
      // At least one pass reads frame 0, even when the codec reports no frames.
      for (i in 0 until maxOf(codec.frameCount, 1)) {
        // A new bitmap for each frame, made immutable, so the next frame never overwrites an
        // emitted image.
        val bitmap = Bitmap()
        bitmap.allocPixels(codec.imageInfo)
        codec.readPixels(bitmap, i)
        bitmap.setImmutable()
        emit(bitmap.asComposeImageBitmap())
        frames.getOrNull(i)?.let { delay(it.duration.toLong()) }
      }
      // A repetition count of 0 plays once and 2 plays three times. An image of a single frame
      // stops after one pass.
      round++
    } while (codec.frameCount > 1 && (codec.repetitionCount < 0 || round <= codec.repetitionCount))
  }

  companion object {
    fun createFromBytes(bytes: ByteArray): AnimationState = AnimationState(Codec.makeFromData(Data.makeFromBytes(bytes)))
  }
}

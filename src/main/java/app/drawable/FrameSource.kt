/*
 * A source of animation frames that a drawable draws from; FrameWrapper wraps one.
 */
package app.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable

interface FrameSource {
  val width: Int
  val height: Int
  val loopCount: Int
  val loopIteration: Int
  val frameCount: Int
  val durationMs: Int
  val currentFrame: Int

  fun drawFrame(parent: Drawable, canvas: Canvas, index: Int): Boolean

  fun getFrameDelay(index: Int): Int

  fun setColorFilter(colorFilter: ColorFilter?)

  fun setBounds(bounds: Rect)

  fun setLoopIndex(loopIndex: Int)

  fun setFrameListener(listener: FrameCallback?)

  fun clear()

  /**
   * Told about frames by the source it is set on.
   */
  interface FrameCallback
}

/*
 * Wraps an optional FrameSource and forwards every property and call to it, so subclasses can
 * override only what they change. With no delegate, sizes, counts, durations and the current frame
 * read as 0, loop values as -1, and drawing reports false. The color filter, bounds and loop index
 * setters forward the value and then keep the last one locally, while listener and clear calls are
 * forwarded without being kept.
 */
package app.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A [FrameSource] implementation that delegates all calls to another [FrameSource].
 */
abstract class FrameWrapper(
  private var delegate: FrameSource?,
) : FrameSource {
  private var colorFilter: ColorFilter? = null
  private var bounds: Rect? = null
  private var loopIndex = -1

  override val width: Int
    get() = delegate?.width ?: 0

  override val height: Int
    get() = delegate?.height ?: 0

  override val loopCount: Int
    get() = delegate?.loopCount ?: -1

  override val loopIteration: Int
    get() = delegate?.loopIteration ?: -1

  override val frameCount: Int
    get() = delegate?.frameCount ?: 0

  override val durationMs: Int
    get() = delegate?.durationMs ?: 0

  override val currentFrame
    get() = delegate?.currentFrame ?: 0

  /**
   * True only when a delegate exists and itself reports true, so a missing delegate reads as
   * nothing drawn.
   */
  override fun drawFrame(
    parent: Drawable,
    canvas: Canvas,
    index: Int,
  ) = delegate?.drawFrame(parent, canvas, index) == true

  override fun getFrameDelay(index: Int) = delegate?.getFrameDelay(index) ?: 0

  override fun setColorFilter(colorFilter: ColorFilter?) {
    delegate?.setColorFilter(colorFilter)
    this.colorFilter = colorFilter
  }

  override fun setBounds(bounds: Rect) {
    delegate?.setBounds(bounds)
    this.bounds = bounds
  }

  override fun setLoopIndex(loopIndex: Int) {
    delegate?.setLoopIndex(loopIndex)
    this.loopIndex = loopIndex
  }

  override fun setFrameListener(listener: FrameSource.FrameCallback?) {
    delegate?.setFrameListener(listener)
  }

  override fun clear() {
    delegate?.clear()
  }

  companion object;
}

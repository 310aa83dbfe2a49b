/*
 * Checks that FrameWrapper passes every FrameSource property read and method call through to the
 * source it wraps, and what it answers when it wraps null. A dynamic proxy stands as the source.
 * It logs each call's name and last argument and answers with the running call count, so the
 * answers also show the order of the calls.
 */
package app.drawable

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameWrapperTest {
  /**
   * Fixed objects, so the log can be checked for the very argument each setter was given.
   */
  private val filter = PorterDuffColorFilter(0, PorterDuff.Mode.SRC)
  private val bounds = Rect(0, 0, 4, 4)
  private val listener = object : FrameSource.FrameCallback {}

  // Reads every property, draws frame 8 and calls every setter, then lists what came back.
  private fun use(source: FrameSource) = with(source) {
    val answers = listOf(width, height, loopCount, loopIteration, frameCount, durationMs, currentFrame)
    val drawn = drawFrame(ColorDrawable(), Canvas(), 8)
    val delay = getFrameDelay(2)
    setColorFilter(filter)
    setBounds(bounds)
    setLoopIndex(3)
    setFrameListener(listener)
    clear()
    answers + drawn + delay
  }

  @Test
  fun forwardsEveryPropertyAndCallToDelegate() {
    val calls = mutableListOf<Pair<String, Any?>>()
    // Getters have no arguments, so args?.last() logs null. drawFrame is the only Boolean method,
    // and it answers true only if index 8 reached the proxy as its third argument. Every other
    // call answers calls.size, so the seven getters give 1 to 7, drawFrame is call 8 and
    // getFrameDelay is call 9. The setters' answers are dropped because they return nothing.
    val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FrameSource::class.java)) { _, method, args ->
      calls += method.name to args?.last()
      if (method.returnType == Boolean::class.java) args[2] == 8 else calls.size
    } as FrameSource
    assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, true, 9), use(object : FrameWrapper(delegate) {}))
    assertEquals(
      listOf(
        "getWidth" to null, "getHeight" to null, "getLoopCount" to null, "getLoopIteration" to null,
        "getFrameCount" to null, "getDurationMs" to null, "getCurrentFrame" to null, "drawFrame" to 8,
        "getFrameDelay" to 2, "setColorFilter" to filter, "setBounds" to bounds, "setLoopIndex" to 3,
        "setFrameListener" to listener, "clear" to null
      ),
      calls
    )
  }

  @Test
  fun withoutDelegateReadsDefaults() {
    // With no source, width and height read 0, loopCount and loopIteration read -1, drawFrame
    // returns false and the frame delay is 0.
    assertEquals(listOf(0, 0, -1, -1, 0, 0, 0, false, 0), use(object : FrameWrapper(null) {}))
  }
}

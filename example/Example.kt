/*
 * The start: does the Expo host's part for the two modules under Robolectric, calling each function
 * by its JS name, then shows FrameWrapper and CallCanceller; prints each call and what came back.
 * Run: mvn -B test -Dtest=Example
 */
package example

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import app.drawable.FrameWrapper
import app.share.ShareModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import http.cancel.CallCanceller
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sms.retriever.SmsRetrieverModule

/**
 * Robolectric supplies the Android framework on the JVM, so the application, an activity and the
 * package manager's shadow exist without a device.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private fun show(call: String, result: Any?) = println("$call -> $result")

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Only com.example.chat is installed, so installed() below should keep that name and drop
    // com.example.absent.
    shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = "com.example.chat" })

    // appContext is lateinit and is assigned before definition(), so any function that reads it
    // finds both the activity and the application.
    val share = ShareModule().apply { appContext = AppContext(activity, app) }.definition()
    show("installed([com.example.chat, com.example.absent])", share.call("installed", listOf("com.example.chat", "com.example.absent")))
    // A null package sends the content URI and text through the chooser; the module's tests expect
    // "opened" back.
    show("share(null, content://files/1, image/png, hi)", share.call("share", null, "content://files/1", "image/png", "hi"))
    show("share(com.example.chat, null, text/plain, hi)", share.call("share", "com.example.chat", null, "text/plain", "hi"))

    val guard = SmsRetrieverModule().apply { appContext = AppContext(activity, app) }.definition()
    show("usbDebugging()", guard.call("usbDebugging"))
    show("vpnActive()", guard.call("vpnActive"))
    var done = false
    // readCode is async. The Promise is the last argument, and the answer arrives through resolve
    // rather than as the call's return value.
    guard.call("readCode", object : Promise {
      override fun resolve(value: Any?) {
        show("readCode() (no Play services here, so consent fails to start)", value)
        done = true
      }
    })
    // The consent failure is posted to the main looper, so the loop keeps idling it until resolve
    // sets done. It gives up after 10 seconds so the run cannot hang.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idle()
    }
    show("stopReading()", guard.call("stopReading"))

    // source keeps the defaults except width 64 and frameCount 3. wrapper forwards to source and
    // computes durationMs from the forwarded frameCount, so the list should read [64, 3, 300, -1],
    // where -1 is the loop count of a FrameWrapper over null.
    val source = object : FrameWrapper(null) {
      override val width = 64
      override val frameCount = 3
    }
    val wrapper = object : FrameWrapper(source) {
      override val durationMs get() = frameCount * 100
    }
    show("FrameWrapper width, frameCount, durationMs, loopCount", listOf(wrapper.width, wrapper.frameCount, wrapper.durationMs, wrapper.loopCount))

    // Port 0 picks a free loopback port. The server accepts and never answers, so the call is
    // still in flight when it is cancelled.
    ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { server ->
      val client = OkHttpClient()
      val call = client.newCall(Request.Builder().url("http://127.0.0.1:${server.localPort}/").tag("upload").build())
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {}

        override fun onResponse(call: Call, response: Response) {}
      })
      // The only call tagged "upload" is the running one, so it is the one cancelled and
      // isCanceled reads true.
      CallCanceller.cancelByTag(client, "upload")
      show("cancelByTag(client, upload): call cancelled", call.isCanceled())
    }
  }
}

/*
 * Checks which call CallCanceller.cancelByTag cancels. The OkHttp client runs one request at a
 * time against a loopback server that accepts connections but never answers. The first enqueued
 * call therefore stays running and the later ones wait in the dispatcher's queue.
 */
package http.cancel

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CallCancellerTest {
  // Accepts connections and never answers, so the running call stays running.
  private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
  /**
   * One running request at most, so every call after the first stays queued.
   */
  private val client = OkHttpClient().also { it.dispatcher.maxRequests = 1 }

  private fun enqueue(tag: String) = client.newCall(
    Request.Builder().url("http://127.0.0.1:${server.localPort}/").tag(tag).build()
  ).also {
    it.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {}

      override fun onResponse(call: Call, response: Response) {}
    })
  }

  @After
  fun close() {
    // Cancels the hanging calls and closes the socket so that neither outlives the test.
    client.dispatcher.cancelAll()
    server.close()
  }

  @Test
  fun cancelsFirstQueuedMatchBeforeRunningOneAndNoMore() {
    val running = enqueue("x")
    val queued = listOf(enqueue("y"), enqueue("x"), enqueue("x"))
    CallCanceller.cancelByTag(client, "x")
    // Only the first queued "x" is cancelled. The running "x" ahead of it and the second queued
    // "x" are left alone.
    assertEquals(listOf(false, false, true, false), (listOf(running) + queued).map { it.isCanceled() })
  }

  @Test
  fun cancelsRunningMatchWhenNoneIsQueued() {
    val running = enqueue("x")
    val queued = enqueue("y")
    CallCanceller.cancelByTag(client, "x")
    // When no queued call carries the tag, the running call that does is cancelled.
    assertEquals(listOf(true, false), listOf(running, queued).map { it.isCanceled() })
  }
}

/*
 * Cancels at most one call whose tag matches, searching the dispatcher's queuedCalls() before
 * its runningCalls().
 */
package http.cancel

import okhttp3.OkHttpClient

/**
 * Helper class that allows for canceling of ongoing request using the tag it was created with.
 */
object CallCanceller {
    @JvmStatic
    fun cancelByTag(client: OkHttpClient, tag: Any) {
        val dispatcher = client.dispatcher
        // Tags are compared with equals; the first match is cancelled and the search stops, so
        // later matches stay untouched.
        dispatcher.queuedCalls().forEach { call ->
            if (tag == call.request().tag()) {
                call.cancel()
                return
            }
        }
        dispatcher.runningCalls().forEach { call ->
            if (tag == call.request().tag()) {
                call.cancel()
                return
            }
        }
    }
}

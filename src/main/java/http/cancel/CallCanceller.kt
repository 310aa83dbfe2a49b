/*
 * Cancels at most one call whose tag matches, searching the collection from i() before the one
 * from j().
 */
package http.cancel

import dg.A_2

/**
 * Helper class that allows for canceling of ongoing request using the tag it was created with.
 */
object CallCanceller {
    @JvmStatic
    fun cancelByTag(client: A_2, tag: Any) {
        val dispatcher = client.d()
        // Tags are compared with equals; the first match is cancelled and the search stops, so
        // later matches stay untouched.
        dispatcher.i().forEach { call ->
            if (tag == call.r().n()) {
                call.cancel()
                return
            }
        }
        dispatcher.j().forEach { call ->
            if (tag == call.r().n()) {
                call.cancel()
                return
            }
        }
    }
}

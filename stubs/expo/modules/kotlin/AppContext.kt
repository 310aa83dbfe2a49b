/*
 * Stand-in for the Expo modules runtime, which loads these modules inside a React Native app and
 * cannot run here. The host hands each module an AppContext and each async call a Promise.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val currentActivity: Activity?,
  val reactContext: Context?
)

interface Promise {
  fun resolve(value: Any?)
}

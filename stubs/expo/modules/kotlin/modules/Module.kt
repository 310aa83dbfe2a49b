/*
 * Stand-in for the Expo modules runtime's module definition. It keeps each function under its JS
 * name, async ones taking the host's Promise as their last argument, and the activity-result and
 * destroy handlers, so that the host's part can call them.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class OnActivityResultPayload(
  val requestCode: Int,
  val resultCode: Int,
  val data: Intent?
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
    private set
  var onDestroy: () -> Unit = {}
    private set

  init {
    block()
  }

  fun call(function: String, vararg args: Any?) = functions.getValue(function)(args.toList())

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // Declared as member extensions, so that a lambda with no parameters takes the member above.
  fun <R, P0> ModuleDefinition.Function(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <R, P0, P1, P2, P3> ModuleDefinition.Function(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { body(it.last() as Promise) }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

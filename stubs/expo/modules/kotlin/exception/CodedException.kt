/*
 * Stand-in for the Expo modules runtime's coded error: the code that JavaScript sees, defaulting
 * to the class name when none is given.
 */
package expo.modules.kotlin.exception

open class CodedException(
  code: String?,
  message: String?,
  cause: Throwable?
) : Exception(message, cause) {
  constructor(message: String?, cause: Throwable?) : this(null, message, cause)

  val code = code ?: javaClass.simpleName
}

/*
 * Wraps clipboard read failures, putting the requested clip text in the message.
 */
package clipboard

import expo.modules.kotlin.exception.CodedException

internal class ClipboardReadException(
  cause: Throwable,
  clipString: String
) : CodedException("Failed to get $clipString from clipboard", cause)

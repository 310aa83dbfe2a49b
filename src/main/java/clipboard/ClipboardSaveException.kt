/*
 * Wraps clipboard write failures, putting the offending clip text in the message.
 */
package clipboard

import expo.modules.kotlin.exception.CodedException

internal class ClipboardSaveException(
  cause: Throwable,
  clipString: String
) : CodedException("Failed to save $clipString into clipboard", cause)

/*
 * Reports undecodable base64 image data, keeping the underlying decode failure as cause.
 */
package clipboard

import expo.modules.kotlin.exception.CodedException

internal class InvalidBase64Exception(
  base64Image: String,
  cause: Throwable
) : CodedException(
  "Invalid base64 image: ${base64Image.take(32)}${if (base64Image.length > 32) "..." else ""}",
  cause
)

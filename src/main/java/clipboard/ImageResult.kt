/*
 * Carries an image as base64 text plus pixel size.
 */
package clipboard

import androidx.core.os.bundleOf

internal data class ImageResult(
  val base64Image: String,
  val width: Int,
  val height: Int
) {
  /**
   * Nests width and height under "size" beside "data".
   */
  fun toBundle() = bundleOf(
    "data" to base64Image,
    "size" to bundleOf(
      "width" to width,
      "height" to height
    )
  )
}

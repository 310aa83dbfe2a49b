/*
 * Checks the Bundle that ImageResult builds and the message and cause of each clipboard exception.
 */
package clipboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardTypesTest {
  @Test
  fun imageResultNestsSizeBesideData() {
    // The image data sits at the top level of the bundle, while width and height sit in a nested
    // "size" bundle.
    val bundle = ImageResult("aGk=", 3, 4).toBundle()
    assertEquals("aGk=", bundle.getString("data"))
    val size = bundle.getBundle("size")!!
    assertEquals(3 to 4, size.getInt("width") to size.getInt("height"))
  }

  @Test
  fun errorsCarryClipTextAndCause() {
    val cause = IllegalArgumentException()
    // 32 characters is the cutoff. A 32-character text shows whole in the message, while a
    // 33-character one shows its first 32 characters followed by "...".
    val exact = "a".repeat(32)
    assertEquals("Invalid base64 image: $exact", InvalidBase64Exception(exact, cause).message)
    assertEquals("Invalid base64 image: $exact...", InvalidBase64Exception(exact + "b", cause).message)
    // The second argument names what was being read or saved and is placed into the message.
    val read = ClipboardReadException(cause, "text")
    val save = ClipboardSaveException(cause, "text")
    assertEquals("Failed to get text from clipboard", read.message)
    assertEquals("Failed to save text into clipboard", save.message)
    assertSame(cause, read.cause)
    assertSame(cause, save.cause)
  }
}

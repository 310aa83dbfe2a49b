/*
 * Drives ShareModule's installed and share functions through its definition under Robolectric.
 * Packages and their share screens are registered in the shadow package manager. Each check builds
 * a fresh module whose AppContext may lack the activity or the context, and reads the intent the
 * module started from the activity's shadow.
 */
package app.share

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Defaults to the test activity and the application; passing null for either exercises the error
   * paths.
   */
  private fun module(activity: Activity? = this.activity, context: Context? = app) =
    ShareModule().apply { appContext = AppContext(activity, context) }.definition()

  /**
   * Installs the package and registers each named screen as an activity that accepts ACTION_SEND
   * for text/plain, so share with a package name has screens to pick from.
   */
  private fun install(packageName: String, vararg screens: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().also { it.packageName = packageName })
    screens.forEach {
      val screen = ComponentName(packageName, it)
      pm.addActivityIfNotPresent(screen)
      pm.addIntentFilterForActivity(screen, IntentFilter(Intent.ACTION_SEND, "text/plain"))
    }
  }

  @Test
  fun installedKeepsKnownNamesInOrderWithDuplicates() {
    install("com.known")
    // installed filters against the package manager but keeps the input's order and repeats:
    // [com.known, com.absent, com.known] gives [com.known, com.known].
    assertEquals(
      listOf("com.known", "com.known"),
      module().call("installed", listOf("com.known", "com.absent", "com.known"))
    )
  }

  @Test
  fun shareWithoutPackageSendsUriAndTextThroughChooser() {
    assertEquals("opened", module().call("share", null, "content://files/1", "image/png", "hi"))
    // nextStartedActivity hands back the intent the module started.
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // With no package, the module starts a chooser that carries the real SEND intent as
    // EXTRA_INTENT.
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = Uri.parse("content://files/1")
    assertEquals(listOf(Intent.ACTION_SEND, "image/png", "hi"), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    // The URI goes both in EXTRA_STREAM and in the clip data, together with the read grant flag,
    // so the app that receives it may open the content URI.
    assertEquals(uri, send.clipData!!.getItemAt(0).uri)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  @Test
  fun shareWithPackagePinsComposerLikeScreenElseFirstLeft() {
    // Returns the class name of the screen the started intent is pinned to, or null when only the
    // package is set.
    fun pinned(packageName: String, vararg screens: String): String? {
      install(packageName, *screens)
      assertEquals("opened", module().call("share", packageName, null, "text/plain", "hi"))
      val started = shadowOf(activity).nextStartedActivity
      assertEquals(packageName, started.`package`)
      return started.component?.className
    }
    // Expected picks: com.a gets PostActivity out of StoryComposer, Main and PostActivity; com.b
    // gets Main out of DirectShare, Main and Other; com.c and com.d get no screen, only their
    // package.
    assertEquals("com.a.PostActivity", pinned("com.a", "com.a.StoryComposer", "com.a.Main", "com.a.PostActivity"))
    assertEquals("com.b.Main", pinned("com.b", "com.b.DirectShare", "com.b.Main", "com.b.Other"))
    assertNull(pinned("com.c", "com.c.ChatShare", "com.c.dm.Send", "com.c.ShareDm"))
    assertNull(pinned("com.d", "com.d.Main"))
  }

  @Test
  fun shareAndInstalledReportMissingPackageActivityAndContext() {
    // With checkActivities on, starting an intent that no installed activity answers fails, and
    // share reports that as "not-installed".
    shadowOf(app).checkActivities(true)
    assertEquals("not-installed", module().call("share", "com.absent", null, "text/plain", "hi"))
    val noActivity = assertThrows(CodedException::class.java) {
      // A missing activity fails with code ERR_NO_ACTIVITY, and a missing context fails with code
      // ERR_NO_CONTEXT.
      module(activity = null).call("share", null, null, "text/plain", "hi")
    }
    assertEquals("ERR_NO_ACTIVITY", noActivity.code)
    val noContext = assertThrows(CodedException::class.java) {
      module(context = null).call("installed", listOf("com.known"))
    }
    assertEquals("ERR_NO_CONTEXT", noContext.code)
  }
}

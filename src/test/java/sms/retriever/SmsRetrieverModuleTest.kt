/*
 * Drives SmsRetrieverModule's functions and handlers as the host would, standing in for Play
 * services by handing SMS_RETRIEVED broadcasts to the receiver the module registers. readCode
 * registers that receiver behind SmsRetriever.SEND_PERMISSION. A successful status with a consent
 * intent makes the module start that intent for result with request code 4317. A RESULT_OK answer
 * then resolves the promise with the message. Every other ending must resolve null exactly once
 * and leave no receiver registered.
 */
package sms.retriever

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SmsRetrieverModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Records every resolve, so a check can tell one resolution from several.
   */
  private class Results : Promise {
    val values = mutableListOf<Any?>()

    override fun resolve(value: Any?) {
      values += value
    }
  }

  private fun module(activity: Activity? = this.activity, context: Context? = app) =
    SmsRetrieverModule().apply { appContext = AppContext(activity, context) }.definition()

  /**
   * Counts only receivers filtering SMS_RETRIEVED, so other registered receivers do not affect the
   * counts.
   */
  private fun receivers() =
    shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }

  // Plays Play services: hands the SMS_RETRIEVED broadcast to the module's registered receiver.
  private fun retrieved(status: Int, consent: Intent? = Intent("consent")) {
    val intent = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
    if (consent != null) intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)
    // single() fails if the module has registered no receiver or more than one.
    receivers().single().broadcastReceiver.onReceive(app, intent)
  }

  /**
   * The result carries the message "Code 1234"; only the request and result codes vary between
   * cases.
   */
  private fun result(requestCode: Int, resultCode: Int) =
    OnActivityResultPayload(requestCode, resultCode, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 1234"))

  @Test
  fun usbDebuggingFollowsAdbSetting() {
    // ADB_ENABLED is unset at first, which reads false. Setting it to 1 reads true, and a missing
    // context answers false rather than failing.
    assertEquals(false, module().call("usbDebugging"))
    Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
    assertEquals(true, module().call("usbDebugging"))
    assertEquals(false, module(context = null).call("usbDebugging"))
  }

  @Test
  fun vpnActiveWhenAnyNetworkHasVpnTransport() {
    assertEquals(false, module().call("vpnActive"))
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Adds a network whose capabilities include the VPN transport; one such network is enough for
    // vpnActive to read true.
    val vpn = ShadowNetwork.newInstance(99)
    shadowOf(cm).addNetwork(vpn, cm.activeNetworkInfo)
    shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
      shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    })
    assertEquals(true, module().call("vpnActive"))
    assertEquals(false, module(context = null).call("vpnActive"))
  }

  @Test
  fun readCodeResolvesWithConsentedMessage() {
    val sms = module()
    val promise = Results()
    sms.call("readCode", promise)
    assertEquals(SmsRetriever.SEND_PERMISSION, receivers().single().broadcastPermission)
    retrieved(CommonStatusCodes.SUCCESS)
    val consent = shadowOf(activity).nextStartedActivityForResult
    // The consent intent from the broadcast is started for result with request code 4317, and that
    // same code must come back to onActivityResult.
    assertEquals("consent" to 4317, consent.intent.action to consent.requestCode)
    sms.onActivityResult(activity, result(4317, Activity.RESULT_OK))
    assertEquals(listOf("Code 1234"), promise.values)
    // The receiver is unregistered once the code has been delivered.
    assertEquals(0, receivers().size)
  }

  @Test
  fun everyOtherEndingResolvesNullOnceAndUnregisters() {
    // After end runs, the promise must hold exactly one null. A later stopReading and onDestroy
    // must not resolve it again, and no receiver may remain.
    fun ending(sms: ModuleDefinition = module(), end: (ModuleDefinition) -> Unit = {}) {
      val promise = Results()
      sms.call("readCode", promise)
      end(sms)
      assertEquals(listOf(null), promise.values)
      sms.call("stopReading")
      sms.onDestroy()
      assertEquals(listOf(null), promise.values)
      assertEquals(0, receivers().size)
    }
    // The cases, in order: no context; a TIMEOUT status; success without a consent intent; success
    // with no activity to start consent; consent declined with result code 0; a result for another
    // request code, which is ignored and leaves the receiver until stopReading; onDestroy; a
    // second readCode; consent that no activity can handle.
    ending(module(context = null))
    ending { retrieved(CommonStatusCodes.TIMEOUT) }
    ending { retrieved(CommonStatusCodes.SUCCESS, consent = null) }
    ending(module(activity = null)) { retrieved(CommonStatusCodes.SUCCESS) }
    ending {
      retrieved(CommonStatusCodes.SUCCESS)
      it.onActivityResult(activity, result(4317, 0))
    }
    ending {
      it.onActivityResult(activity, result(1, Activity.RESULT_OK))
      // The foreign request code left the promise open and the receiver registered.
      assertEquals(1, receivers().size)
      it.call("stopReading")
    }
    ending { it.onDestroy() }
    // A second readCode resolves the first promise with null.
    ending { it.call("readCode", Results()) }
    ending {
      shadowOf(app).checkActivities(true)
      retrieved(CommonStatusCodes.SUCCESS)
    }
    // Without Play services the client fails to start consent; the failure arrives on the main looper.
    ending {
      // Polls the main looper until the receiver goes away, with a 10-second deadline so a missing
      // failure ends the wait rather than hanging.
      val deadline = System.currentTimeMillis() + 10_000
      while (receivers().isNotEmpty() && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
      }
    }
  }
}

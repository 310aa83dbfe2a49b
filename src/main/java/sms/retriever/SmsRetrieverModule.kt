/*
 * Exposes a module with two device checks and one-shot SMS reading through the SMS User Consent
 * flow. The ADB setting and any VPN-transport network are reported synchronously. readCode
 * registers a broadcast receiver and starts consent; the receiver launches the consent activity,
 * and its result delivers the message text. Every ending path, whether a result, failure, stop or
 * destroy, goes through finishReading, which resolves the pending promise and unregisters the
 * receiver, so only one read is active at a time.
 */
package sms.retriever

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.OnFailureListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SmsRetrieverModule : Module() {

  /**
   * Both fields describe the single active read and are set and cleared together.
   */
  private var pendingPromise: Promise? = null
  private var smsReceiver: BroadcastReceiver? = null

  override fun definition() = ModuleDefinition {
    Name("SevaGuard")

    // The setting defaults to 0 when absent, and a missing context also yields false.
    Function("usbDebugging") {
      appContext.reactContext
        ?.contentResolver
        ?.let { Settings.Global.getInt(it, Settings.Global.ADB_ENABLED, 0) == 1 }
        ?: false
    }

    Function("vpnActive") {
      val context = appContext.reactContext ?: return@Function false
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return@Function false
      // Networks whose capabilities are null count as non-VPN, so one VPN network anywhere makes
      // this true.
      cm.allNetworks.any { network ->
        cm.getNetworkCapabilities(network)
          ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
      }
    }

    AsyncFunction("readCode") { promise: Promise ->
      val context = appContext.reactContext ?: run {
        // Without a context nothing is registered and the caller simply gets null.
        promise.resolve(null); return@AsyncFunction
      }

      // Ends any earlier read first, resolving its promise with null, so an older receiver never
      // outlives its replacement.
      finishReading(null)
      pendingPromise = promise
      val receiver = SmsReceiver(this@SmsRetrieverModule)
      smsReceiver = receiver
      // The SEND_PERMISSION argument limits delivery to broadcasters holding that permission.
      ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
        SmsRetriever.SEND_PERMISSION,
        null,
        ContextCompat.RECEIVER_EXPORTED
      )
      // A null sender accepts a message from any number; if starting fails, the read ends with
      // null.
      SmsRetriever.getClient(context)
        .startSmsUserConsent(null)
        .addOnFailureListener(StopOnFailureListener(this@SmsRetrieverModule))
    }

    Function("stopReading") {
      finishReading(null)
    }

    OnActivityResult { _, result ->
      if (result.requestCode != REQUEST_USER_CONSENT) return@OnActivityResult
      // Any result code other than RESULT_OK, or missing extra text, resolves the promise with null.
      val code = if (result.resultCode == Activity.RESULT_OK) {
        result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
      } else null
      finishReading(code)
    }

    OnDestroy {
      finishReading(null)
    }
  }

  /**
   * Resolves before clearing, so a second call finds nothing pending and each promise is resolved
   * at most once.
   */
  private fun finishReading(body: String?) {
    pendingPromise?.resolve(body)
    pendingPromise = null
    // Failures while unregistering are ignored.
    smsReceiver?.let { runCatching { appContext.reactContext?.unregisterReceiver(it) } }
    smsReceiver = null
  }

  private class StopOnFailureListener(
    private val module: SmsRetrieverModule
  ) : OnFailureListener {
    override fun onFailure(e: Exception) {
      module.finishReading(null)
    }
  }

  private class SmsReceiver(
    private val module: SmsRetrieverModule
  ) : BroadcastReceiver() {
    /**
     * Anything but a SUCCESS status ends the read with null.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
      if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
      val extras = intent.extras ?: return
      val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status
      if (status == null || status.statusCode != CommonStatusCodes.SUCCESS) {
        module.finishReading(null); return
      }
      // The typed getParcelable exists only from API 33; older versions use the deprecated untyped
      // form.
      val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
      } else {
        @Suppress("DEPRECATION")
        extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
      }
      // Consent needs a foreground activity; without it or without the intent, the read ends.
      val activity = module.appContext.currentActivity
      if (consentIntent == null || activity == null) {
        module.finishReading(null); return
      }
      try {
        // On success the receiver stays registered until OnActivityResult calls finishReading.
        activity.startActivityForResult(consentIntent, REQUEST_USER_CONSENT)
      } catch (_: Throwable) {
        module.finishReading(null)
      }
    }
  }

  private companion object {
    /**
     * Used only to recognise this flow's result in OnActivityResult.
     */
    private const val REQUEST_USER_CONSENT = 4317
  }
}

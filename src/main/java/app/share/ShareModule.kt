/*
 * Exposes two JavaScript calls through an Expo module: one reports which given package names are
 * installed, the other builds an ACTION_SEND intent with a content URI and/or text and launches
 * it. When a package is named, the share call asks findShareTarget to pin one of that app's
 * screens; otherwise it wraps the intent in the system chooser. Both calls throw a coded error
 * when no React context or activity is available.
 */
package app.share

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Hands files and text to other apps through ACTION_SEND.
 */
class ShareModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SevaShare")

    Function("installed") { packages: List<String> ->
      val pm = appContext.reactContext?.packageManager
        ?: throw CodedException("ERR_NO_CONTEXT", "No context to ask", null)
      // Keeps input order and duplicates; a name counts as installed only if getPackageInfo
      // returns without NameNotFoundException.
      packages.filter {
        try {
          @Suppress("DEPRECATION")
          pm.getPackageInfo(it, 0)
          true
        } catch (e: PackageManager.NameNotFoundException) {
          false
        }
      }
    }

    Function("share") { packageName: String?, uri: String?, mimeType: String, text: String? ->
      val activity = appContext.currentActivity
        ?: throw CodedException("ERR_NO_ACTIVITY", "No activity to share from", null)

      val intent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        if (uri != null) {
          val parsed = Uri.parse(uri)
          putExtra(Intent.EXTRA_STREAM, parsed)
          // Grant read access to receivers that look at ClipData instead of the stream extra.
          clipData = ClipData.newUri(activity.contentResolver, "", parsed)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (text != null) putExtra(Intent.EXTRA_TEXT, text)
        if (packageName != null) setPackage(packageName)
      }

      // With a package named, go straight to that app's share screen when it has several.
      if (packageName != null) {
        // Runs after setPackage so the query sees only that app's ACTION_SEND screens; a null
        // result leaves the component unset for normal resolution.
        findShareTarget(activity.packageManager, intent)?.let { intent.component = it }
      }

      // Without a package, let the person pick from the system chooser.
      val launch = if (packageName == null) Intent.createChooser(intent, null) else intent

      Log.i("SevaShare", buildString {
        append("pkg=$packageName mime=$mimeType uri=$uri text=${text?.length ?: 0} chars")
        append(" -> ${intent.component?.className ?: "no screen picked"}")
      })

      // A named package that is absent from the device makes startActivity fail, which is reported
      // as "not-installed".
      try {
        activity.startActivity(launch)
        "opened"
      } catch (e: ActivityNotFoundException) {
        "not-installed"
      }
    }
  }

  private val directMessagePattern = Regex("group|story|stories|direct|chat|message|reel|clips|status")
  private val shareHandlerPattern = Regex("implicitshare|composer|sharehandler|tweet|post|feed")

  private fun findShareTarget(pm: PackageManager, intent: Intent): ComponentName? {
    @Suppress("DEPRECATION")
    val candidates = pm.queryIntentActivities(intent, 0)
      .map { it.activityInfo }

    Log.i("SevaShare", "share screens: ${candidates.joinToString { it.name }}")
    // With zero or one screen there is nothing to choose between.
    if (candidates.size <= 1) return null

    // Skip screens that look like direct messages, stories or similar, then prefer a composer-like one.
    val nonDirectTargets = candidates.filter { info ->
      val name = info.name.lowercase()
      // For example "com.x.DirectShareActivity" is dropped for "direct", and "com.x.ShareDm" is
      // dropped because its last segment ends in "dm".
      !directMessagePattern.containsMatchIn(name) &&
        !name.substringAfterLast('.').endsWith("dm") &&
        !name.contains(".dm.")
    }
    // Falls back to the first remaining screen, and to null if every candidate was filtered out.
    val target = nonDirectTargets.firstOrNull {
      shareHandlerPattern.containsMatchIn(it.name.lowercase())
    } ?: nonDirectTargets.firstOrNull() ?: return null

    return ComponentName(target.packageName, target.name)
  }

}

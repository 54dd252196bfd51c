/*
 * Shared fixtures for the tests plus a runnable example that shares once with parameters taken
 * from system properties. installShareApp registers a fake app that accepts text and image shares,
 * and idleMainLooperUntil waits for callbacks that arrive after a background load.
 * ShareExample.run prepares static files, the fake app and a chooser activity, lists share apps,
 * performs one share, then prints the first intent started, unwrapping any chooser.
 */
package uts.sdk.modules.esShare

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Installs one app that takes text and image shares, as the device would have it. */
fun installShareApp(app: Application, packageName: String) {
    // Both labels set here come back as displayName and displayAppName of the InstalledApp.
    val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = "Demo" }
    val component = ComponentName(packageName, "$packageName.SendActivity")
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = appInfo })
    pm.addActivityIfNotPresent(component).nonLocalizedLabel = "Send to Demo"
    // DEFAULT category is needed for implicit ACTION_SEND intents to resolve to this activity.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataType("text/*")
        addDataType("image/*")
    })
    // A solid-colour drawable, which getInstalledAppsByJs turns into a Base64 PNG icon.
    pm.setApplicationIcon(packageName, ColorDrawable(0xff2196f3.toInt()))
}

/** Runs the main looper until [done] holds, for five seconds at most: images from a URL load in the background. */
fun idleMainLooperUntil(done: () -> Boolean) {
    // 100 rounds of 50 ms give the five-second limit; on timeout it just returns, so callers check
    // afterwards.
    for (i in 0 until 100) {
        if (done()) break
        Thread.sleep(50)
        // Runs posted main-thread work, which is where callbacks from a background image load are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The start: does the app runtime's part on Robolectric and runs one share read from system
 * properties, e.g. mvn -q test -Dtest=ShareExample -Dtype=text -Dcontent=Hello
 */
@RunWith(RobolectricTestRunner::class)
class ShareExample {
    @Test
    fun run() {
        // Sets up the same context the tests use, so "/static/hello.txt" and "/static/logo.png"
        // can be passed as fileUrl or imageUrl.
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.setAppContext(app)
        val static = File(app.filesDir, "static").apply { mkdirs() }
        File(static, "hello.txt").writeText("Hello from esShare\n")
        File(static, "logo.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff4caf50.toInt()) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        installShareApp(app, "com.demo.share")
        // The system's share sheet; as on a device, starting an intent that no activity takes throws.
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        // Without this activity, checkActivities(true) would make the chooser start throw.
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser,
            IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(app).checkActivities(true)

        getInstalledAppsByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                for (a in args[0] as List<*>) {
                    val it = a as InstalledApp
                    println("app: ${it.packageName} \"${it.displayName}\" / ${it.activityName} \"${it.displayAppName}\", icon ${it.iconBase64.length} Base64 chars")
                }
                return null
            }
        })
        println("isTestFlightEnvironment: ${isTestFlightEnvironmentByJs()}")

        // Set by fail or complete, so waiting ends after the last callback of either path.
        var done = false
        fun callback(name: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                println(listOf(name, *args).joinToString(": "))
                done = done || name != "success"
                return null
            }
        }
        // type defaults to an empty string; other missing properties stay null, and openLog null
        // reads as false.
        val params = ShareParametersJSONObject(
            type = System.getProperty("type", ""),
            title = System.getProperty("title"),
            content = System.getProperty("content"),
            imageUrl = System.getProperty("imageUrl"),
            fileUrl = System.getProperty("fileUrl"),
            openLog = System.getProperty("openLog").toBoolean(),
            targetPackage = System.getProperty("targetPackage"),
            targetActivity = System.getProperty("targetActivity"),
            success = callback("success"), fail = callback("fail"), complete = callback("complete")
        )
        // Without a target package the share goes through the chooser, otherwise straight to the
        // named app.
        if (params.targetPackage.isNullOrEmpty()) {
            runBlocking { shareContentByJs(params).await() }
        } else {
            shareTargetAppByJs(params)
        }
        idleMainLooperUntil { done }

        // Only the first started activity is printed.
        val started = shadowOf(app).nextStartedActivity
        if (started == null) println("started: nothing") else printIntent("started", started)
    }

    @Suppress("DEPRECATION")
    private fun printIntent(label: String, intent: Intent, indent: String = "") {
        println("$indent$label: action=${intent.action} type=${intent.type} component=${intent.component?.flattenToShortString() ?: intent.`package`}")
        intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { println("$indent  subject: $it") }
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { println("$indent  text: $it") }
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { println("$indent  stream: $it") }
        intent.getCharSequenceExtra(Intent.EXTRA_TITLE)?.let { println("$indent  chooser title: $it") }
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { printIntent("wraps", it, "$indent  ") }
    }
}

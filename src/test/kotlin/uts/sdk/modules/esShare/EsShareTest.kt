/*
 * These tests drive the module's JS-facing calls (shareContentByJs, shareTargetAppByJs,
 * getInstalledAppsByJs, isTestFlightEnvironmentByJs) under Robolectric and check the intents
 * started and the callbacks fired. setUp installs a fresh Application as the UTSAndroid context
 * before any module call. params wires success, fail and complete into the shared events list, so
 * each test can assert callback order as one list of strings. share blocks on the returned
 * promise, then chooserTarget pops the next started activity and unwraps the intent inside the
 * chooser. Files to share are written under filesDir/static so that "/static/…" paths resolve to
 * them.
 */
package uts.sdk.modules.esShare

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EsShareTest {
    private lateinit var app: Application
    /**
     * JUnit builds a new instance per test method, so this list starts empty in every test.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Must run before any module call, since getResourcePath dereferences the stored context
        // with !!.
        UTSAndroid.setAppContext(app)
        // FileProvider caches its roots across tests, while each test gets a new data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Records a call as the name and its arguments joined by colons, e.g. fail with one message
     * gives "fail:<message>" and complete with no arguments gives "complete".
     */
    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            events += (listOf(name) + args).joinToString(":")
            return null
        }
    }

    /**
     * Keys not passed become null fields, and each call builds fresh callbacks that all append to
     * events.
     */
    private fun params(type: String, vararg values: Pair<String, String>): ShareParametersJSONObject {
        val map = values.toMap()
        return ShareParametersJSONObject(
            type = type, title = map["title"], content = map["content"], imageUrl = map["imageUrl"],
            fileUrl = map["fileUrl"], targetPackage = map["targetPackage"], targetActivity = map["targetActivity"],
            success = callback("success"), fail = callback("fail"), complete = callback("complete")
        )
    }

    private fun share(type: String, vararg values: Pair<String, String>) {
        // Blocks until the promise's Deferred completes; image URLs load in the background, so
        // callbacks for those may still arrive later.
        runBlocking { shareContentByJs(params(type, *values)).await() }
    }

    /**
     * Returns the "/static/name" form that UTSAndroid.getResourcePath maps back onto this file
     * under filesDir.
     */
    private fun staticFile(name: String, bytes: ByteArray): String {
        File(app.filesDir, "static").mkdirs()
        File(app.filesDir, "static/$name").writeBytes(bytes)
        return "/static/$name"
    }

    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        // A real PNG, so the image test can see that the shared copy was re-encoded.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    private fun chooserTarget(title: String = "分享"): Intent {
        // Throwing with the recorded events shows which callback fired when nothing was started.
        val chooser = shadowOf(app).nextStartedActivity ?: throw AssertionError(events.toString())
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // With no title given, the chooser is expected to carry the default title "分享".
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun captureOutput(block: () -> Unit): List<String> {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        // Autoflush on, so every println reaches the buffer before System.out is restored.
        System.setOut(PrintStream(buffer, true, "UTF-8"))
        try {
            block()
        } finally {
            // Restored in finally so a failing block cannot leave System.out redirected for later
            // tests.
            System.setOut(out)
        }
        return buffer.toString("UTF-8").lines().filter { it.isNotEmpty() }
    }

    @Test
    fun sharesTextThroughChooser() {
        share("text", "title" to "Hi", "content" to "Hello")
        val target = chooserTarget("Hi")
        assertEquals(Intent.ACTION_SEND, target.action)
        assertEquals("text/plain", target.type)
        assertEquals("Hello", target.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Hi", target.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(listOf("success", "complete"), events)
    }

    @Test
    fun sharesImageFromStaticPathAsJpeg() {
        share("image", "imageUrl" to staticFile("pic.png", png()))
        val target = chooserTarget()
        assertEquals("image/jpeg", target.type)
        assertTrue(target.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = target.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("uts.sdk.modules.esShare.fileprovider", uri.authority)
        // The shared copy lives in cacheDir under the URI's last path segment.
        val saved = File(app.cacheDir, uri.lastPathSegment!!).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG input was re-encoded as JPEG.
        assertEquals(0xFF.toByte(), saved[0])
        assertEquals(0xD8.toByte(), saved[1])
        assertEquals(listOf("success", "complete"), events)
    }

    @Test
    fun loadsImageUrlInBackgroundAndFailsOnHttpError() {
        val image = png()
        // Port 0 lets the OS pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/pic.png"
            // Length -1 tells the server the 404 has no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) image.size.toLong() else -1)
            if (found) exchange.responseBody.write(image)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            for (path in listOf("/pic.png", "/missing.png")) {
                val before = events.size
                share("image", "imageUrl" to base + path)
                // The load runs in the background, so await returns before the callbacks do;
                // idling the main looper lets them land.
                idleMainLooperUntil { events.size > before }
                // The separator shows which callbacks belong to which of the two shares.
                events += "|"
            }
        } finally {
            server.stop(0)
        }
        assertEquals(listOf("success", "complete", "|", "fail:图片加载失败", "complete", "|"), events)
        // nextStartedActivity yields the earliest started intent, here the one from the first,
        // successful share.
        assertEquals("image/jpeg", chooserTarget().type)
    }

    @Test
    fun sharesFileWithMimeTypeFromExtension() {
        share("file", "title" to "Doc", "fileUrl" to staticFile("doc.txt", "hello".toByteArray()))
        val target = chooserTarget("Doc")
        // The type is taken from the .txt extension; the URI shows the files root mapped onto
        // filesDir.
        assertEquals("text/plain", target.type)
        @Suppress("DEPRECATION")
        assertEquals("content://uts.sdk.modules.esShare.fileprovider/files/static/doc.txt",
            target.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals(listOf("success", "complete"), events)

        share("file", "fileUrl" to staticFile("data.unknownext", byteArrayOf(1)))
        assertEquals("*/*", chooserTarget().type)
    }

    @Test
    fun failsOnEmptyMissingOrUnreachableInput() {
        // A temp file outside the app's files dir, used for the last share.
        val outside = File.createTempFile("outside", ".txt")
        share("text", "content" to "")
        share("image")
        share("image", "imageUrl" to "/static/none.png")
        share("file", "fileUrl" to "")
        share("file", "fileUrl" to "/static/none.txt")
        share("file", "fileUrl" to outside.path)
        outside.delete()
        // The first five shares each give fail and then complete, which is ten events.
        assertEquals(listOf("分享内容无效", "图片URL无效", "图片加载失败", "文件URL无效", "文件不存在")
            .flatMap { listOf("fail:$it", "complete") }, events.take(10))
        // The sixth fail message carries variable detail after its prefix, so only the prefix is
        // checked.
        assertTrue(events[10], events[10].startsWith("fail:文件分享失败: "))
        assertEquals(listOf("complete"), events.drop(11))
    }

    @Test
    fun rejectsUnknownType() {
        // "video" is not one of text, image or file, so fail carries the list of supported types.
        share("video", "content" to "Hello")
        assertEquals(listOf("fail:type 无效，当前仅支持：text | image | file", "complete"), events)
    }

    @Test
    fun sharesToTargetAppWithoutChooserAndFailsWhenItCannotStart() {
        installShareApp(app, "com.demo.share")
        // With this on, starting an intent that no activity resolves throws, which is what makes
        // the later share to an absent package fail.
        shadowOf(app).checkActivities(true)
        shareTargetAppByJs(params("text", "content" to "Hello", "targetPackage" to "com.demo.share",
            "targetActivity" to "com.demo.share.SendActivity"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName("com.demo.share", "com.demo.share.SendActivity"), started.component)
        assertEquals("Hello", started.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf("success", "complete"), events)

        events.clear()
        // No targetActivity here, and nothing is installed under this package.
        shareTargetAppByJs(params("text", "content" to "Hello", "targetPackage" to "com.absent.app"))
        assertEquals(2, events.size)
        assertTrue(events[0], events[0].startsWith("fail:分享失败: "))
        assertEquals("complete", events[1])
    }

    @Test
    fun listsShareAppsOnceBeforeReturningAndSkipsFailedLookups() {
        installShareApp(app, "com.demo.share")
        val absent = ActivityInfo().apply { packageName = "com.absent.app"; name = "com.absent.app.Send" }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("image/*"),
            ResolveInfo().apply { activityInfo = absent })
        val lists = mutableListOf<Any?>()
        getInstalledAppsByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = lists.addAll(args)
        })
        // The callback fires once, with the whole list as its only argument.
        assertEquals(1, lists.size)
        val demo = (lists[0] as List<*>).single() as InstalledApp
        assertEquals("com.demo.share", demo.packageName)
        assertEquals("Demo", demo.displayName)
        assertEquals("Send to Demo", demo.displayAppName)
        assertEquals("com.demo.share.SendActivity", demo.activityName)
        // Bytes 1..3 of a PNG signature spell "PNG", so the icon was encoded as PNG before Base64.
        assertTrue(android.util.Base64.decode(demo.iconBase64, 0).copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
    }

    @Test
    fun testFlightIsFalseOnAndroid() {
        // Android always reports false and prints exactly one line saying so.
        val lines = captureOutput { assertFalse(isTestFlightEnvironmentByJs()) }
        assertEquals(listOf("Android 平台默认非 TestFlight 环境"), lines)
    }

    @Test
    fun logsStepsWhileOpenAndRestoresSettingAfterOneSecond() {
        val noop = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? = null
        }
        val whileOpen = captureOutput {
            // openLog true turns logging on for later calls as well.
            runBlocking { shareContentByJs(ShareParametersJSONObject(type = "text", content = "Hi", openLog = true)).await() }
            getInstalledAppsByJs(noop)
        }
        assertTrue(whileOpen.isNotEmpty())
        // Every line, including those from getInstalledAppsByJs, which has no openLog of its own,
        // carries the "[ShareManager:<digits>]" prefix.
        assertTrue(whileOpen.all { Regex("""\[ShareManager:\d+] .+""").matches(it) })
        assertTrue(whileOpen.last().endsWith("获取已安装分享应用"))
        // Once one second passes on the main looper, logging is off again, so the next call prints
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(listOf<String>(), captureOutput { getInstalledAppsByJs(noop) })
    }
}

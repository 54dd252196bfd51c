/*
 * Shares text, an image or a file through an Android ACTION_SEND intent, either through the system
 * chooser or straight to a named app, and lists the activities that accept image shares. share is
 * the entry point: it switches logging for the call, and handleShare routes by type to a handler
 * that checks its input, builds the intent and passes it to presentShareSheet, which starts it and
 * fires the callbacks. Remote images are downloaded on a background pool and resumed on the main
 * thread, while local images and files go on in the calling thread. Images are rewritten as JPEG
 * in the cache directory and exposed, like files, through a FileProvider URI with a read grant.
 */
package uts.sdk.modules.esShare

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The constructor is private, so every caller works through the one shared instance and shares its
 * logging state and thread pool.
 */
class SystemShareManager private constructor() {
    companion object {
        @JvmStatic
        val shared = SystemShareManager()
    }

    /**
     * Read by logInfo on every call and changed only through setLoggingEnabled.
     */
    private var isLoggingEnabled = false
    // The setting from before the shares whose restore is still pending, else null.
    private var loggingBeforeShare: Boolean? = null
    /**
     * A cached pool creates threads on demand and reuses idle ones, so several image downloads can
     * run at once.
     */
    private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Bound to the main looper; download results and the logging restore are posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The confirmation is logged only when enabling, since after disabling logInfo would drop it
     * anyway.
     */
    fun setLoggingEnabled(enabled: Boolean) {
        isLoggingEnabled = enabled
        if (enabled) {
            logInfo("日志已启用")
        }
    }

    private fun logInfo(message: String, vararg items: Any?) {
        if (!isLoggingEnabled) return
        val stack = Thread.currentThread().stackTrace
        // Uses the line number of the stack frame at index 3, or "Unknown" when the trace is
        // shorter than four frames.
        val line = if (stack.size > 3) stack[3].lineNumber.toString() else "Unknown"
        val logMessage = "[ShareManager:$line] $message"
        // Null items are dropped; if none remain, the message is logged without the " - " suffix.
        val allItems = items.filterNotNull()
        console.log(if (allItems.isNotEmpty()) "$logMessage - ${allItems.joinToString(", ")}" else logMessage)
    }

    /**
     * Logging is switched to enableLogging for this call and restored one second later on the main
     * thread. A call made while a restore is pending keeps the setting from before the first call,
     * so that setting is the one restored.
     */
    fun share(parameters: ShareParameters, context: Context, enableLogging: Boolean) {
        // Example: with logging off, share(..., true) at 0 ms and again at 500 ms both read false
        // here, so the restores at 1000 ms and 1500 ms both set logging back to false.
        val previousLogging = loggingBeforeShare ?: isLoggingEnabled
        loggingBeforeShare = previousLogging
        setLoggingEnabled(enableLogging)
        logInfo("开始分享, 类型=${parameters.type}")
        handleShare(parameters, context)
        // The restore is timed from the end of handleShare, not from the end of the share, so a
        // remote image still downloading after one second logs under the restored setting.
        mainHandler.postDelayed({
            setLoggingEnabled(previousLogging)
            loggingBeforeShare = null
            logInfo("分享结束, 日志状态恢复为 $previousLogging")
        }, 1000)
    }

    private fun handleShare(parameters: ShareParameters, context: Context) {
        logInfo("处理分享类型=${parameters.type}")
        // Matching is exact and case-sensitive; a null or unlisted type ends at once with fail and
        // then complete.
        when (parameters.type) {
            "image" -> handleImageShare(parameters, context)
            "text" -> handleTextShare(parameters, context)
            "file" -> handleFileShare(parameters, context)
            else -> {
                logInfo("分享类型无效: ${parameters.type}")
                parameters.fail?.invoke("type 无效，当前仅支持：text | image | file")
                parameters.complete?.invoke()
            }
        }
    }

    private fun handleTextShare(parameters: ShareParameters, context: Context) {
        val text = parameters.content
        // Null and empty content both fail here before any intent is built.
        if (text.isNullOrEmpty()) {
            logInfo("文本分享失败: 内容为空")
            parameters.fail?.invoke("分享内容无效")
            parameters.complete?.invoke()
            return
        }
        logInfo("文本分享内容: $text")
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            val title = parameters.title
            if (!title.isNullOrEmpty()) {
                // The subject is added only when a title is present.
                putExtra(Intent.EXTRA_SUBJECT, title)
            }
            putExtra(Intent.EXTRA_TEXT, text)
        }
        presentShareSheet(sendIntent, parameters, context)
    }

    private fun handleImageShare(parameters: ShareParameters, context: Context) {
        val imageURL = parameters.imageUrl
        if (imageURL.isNullOrEmpty()) {
            logInfo("图片分享失败: URL为空")
            parameters.fail?.invoke("图片URL无效")
            parameters.complete?.invoke()
            return
        }
        logInfo("准备分享图片: $imageURL")
        if (isValidURL(imageURL)) {
            loadImageFromURL(imageURL) { bitmap ->
                mainHandler.post {
                    if (bitmap != null) {
                        logInfo("图片加载成功, 准备分享")
                        shareImageBitmap(bitmap, parameters, context)
                    } else {
                        logInfo("图片加载失败: $imageURL")
                        parameters.fail?.invoke("图片加载失败")
                        parameters.complete?.invoke()
                    }
                }
            }
        } else {
            var path = imageURL
            if (path.startsWith("/static/")) path = getResourcePath(path)
            // decodeFile yields null both for a missing file and for one it cannot decode, so both
            // reach the same failure branch.
            val bitmap = BitmapFactory.decodeFile(path)
            if (bitmap != null) {
                logInfo("本地图片加载成功, 准备分享: $path")
                shareImageBitmap(bitmap, parameters, context)
            } else {
                logInfo("本地图片加载失败: $path")
                parameters.fail?.invoke("图片加载失败")
                parameters.complete?.invoke()
            }
        }
    }

    private fun handleFileShare(parameters: ShareParameters, context: Context) {
        val fileURL = parameters.fileUrl
        if (fileURL.isNullOrEmpty()) {
            logInfo("文件分享失败: URL为空")
            parameters.fail?.invoke("文件URL无效")
            parameters.complete?.invoke()
            return
        }
        var filePath = fileURL
        // Paths under /static/ are resolved to the bundled resource location before the existence
        // check.
        if (filePath.startsWith("/static/")) {
            filePath = getResourcePath(filePath)
        }
        val file = File(filePath)
        if (!file.exists()) {
            logInfo("文件不存在: $filePath")
            parameters.fail?.invoke("文件不存在")
            parameters.complete?.invoke()
            return
        }
        logInfo("准备分享文件: $filePath")
        try {
            // The authority must match a FileProvider declared for this package whose paths cover
            // the file; otherwise getUriForFile throws and the catch below reports fail and
            // complete.
            val fileUri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
            // Falls back to the wildcard type when the extension is missing or unknown to
            // MimeTypeMap.
            val mimeType = getMimeType(file.name) ?: "*/*"

            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, fileUri)
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val title = parameters.title
                if (!title.isNullOrEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, title)
                }
            }
            presentShareSheet(sendIntent, parameters, context)
        } catch (e: Exception) {
            logInfo("文件分享异常: ${e.message}")
            parameters.fail?.invoke("文件分享失败: ${e.message}")
            parameters.complete?.invoke()
        }
    }

    private fun shareImageBitmap(bitmap: Bitmap, parameters: ShareParameters, context: Context) {
        try {
            // The timestamp keeps each share's file name distinct; JPEG at quality 90 drops any
            // transparency in the bitmap.
            val file = File(context.cacheDir, "share_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
            logInfo("图片已保存到缓存: ${file.absolutePath}")

            val fileUri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, fileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val title = parameters.title
                if (!title.isNullOrEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, title)
                }
            }
            presentShareSheet(sendIntent, parameters, context)
        } catch (e: Exception) {
            logInfo("图片分享异常: ${e.message}")
            parameters.fail?.invoke("图片分享失败: ${e.message}")
            parameters.complete?.invoke()
        }
    }

    private fun presentShareSheet(intent: Intent, parameters: ShareParameters, context: Context) {
        try {
            var shareIntent = intent
            val packageName = parameters.targetPackage
            val activityName = parameters.targetActivity
            // With a target package the intent is sent straight to that app and no chooser is
            // shown; the activity is pinned too only when both names are given.
            if (!packageName.isNullOrEmpty()) {
                logInfo("指定应用分享: $packageName / $activityName")
                shareIntent.setPackage(packageName)
                if (!activityName.isNullOrEmpty()) {
                    shareIntent.setClassName(packageName, activityName)
                }
                // NEW_TASK is needed because the context passed in need not be an Activity.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                logInfo("系统分享弹窗")
                // Without a target package the intent is wrapped in the system chooser, titled by
                // the share title or a default label.
                shareIntent = Intent.createChooser(intent, parameters.title ?: "分享")
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // startActivity returns as soon as the activity is launched, so success below means
            // the share screen opened, not that the user finished sharing; if no app can handle
            // the intent it throws and the catch reports the failure.
            context.startActivity(shareIntent)

            parameters.success?.let {
                logInfo("执行success回调")
                it()
            } ?: logInfo("success回调为null，跳过执行")

            parameters.complete?.let {
                logInfo("执行complete回调")
                it()
            } ?: logInfo("complete回调为null，跳过执行")
        } catch (e: Exception) {
            logInfo("分享失败异常: ${e.message}")
            parameters.fail?.let {
                logInfo("执行fail回调")
                it("分享失败: ${e.message}")
            } ?: logInfo("fail回调为null，跳过执行")

            parameters.complete?.let {
                logInfo("执行complete回调")
                it()
            } ?: logInfo("complete回调为null，跳过执行")
        }
    }

    private fun isValidURL(url: String): Boolean {
        return url.startsWith("http://") || url.startsWith("https://")
    }

    private fun loadImageFromURL(url: String, cb: (Bitmap?) -> Unit) {
        logInfo("后台线程加载图片: $url")
        backgroundExecutor.execute {
            // Declared outside the try so the finally block can disconnect even when connecting
            // fails.
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.doInput = true
                // Without timeouts a server that never answers would block this thread for good.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.connect()
                // Any status other than 200 yields a null bitmap, as does any exception thrown
                // while connecting or decoding, or a timeout.
                val bmp = if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.use { input: InputStream -> BitmapFactory.decodeStream(input) }
                } else null
                cb(bmp)
            } catch (e: Exception) {
                cb(null)
            } finally {
                conn?.disconnect()
            }
        }
    }

    private fun getResourcePath(path: String): String {
        return if (path.startsWith("/static/")) UTSAndroid.getResourcePath(path) else path
    }

    private fun getMimeType(fileName: String): String? {
        // The last dot decides the extension, lowercased: "Report.Final.PDF" gives "pdf"; a name
        // without a dot gives an empty extension.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    private fun drawableToBase64(drawable: Drawable): String {
        // A BitmapDrawable is encoded from its own bitmap; any other drawable is drawn onto a new
        // ARGB_8888 bitmap.
        val bitmap: Bitmap = if (drawable is BitmapDrawable) {
            drawable.bitmap
        } else {
            // Intrinsic sizes are -1 for drawables without one, and createBitmap rejects sizes
            // below 1, so both sides are raised to at least 1.
            val w = drawable.intrinsicWidth.coerceAtLeast(1)
            val h = drawable.intrinsicHeight.coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bmp
        }
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect; NO_WRAP keeps the Base64 text on
        // one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    }

    fun getInstalledApps(context: Context): List<InstalledApp> {
        val list = mutableListOf<InstalledApp>()
        logInfo("获取已安装分享应用")
        val pm = context.packageManager
        val dummyIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, createDummyUri())
            putExtra(Intent.EXTRA_TEXT, "dummy")
        }

        // Android 13 and later take the flag-object overload; older versions use the int overload.
        val resolveInfos: MutableList<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // MATCH_DEFAULT_ONLY keeps only activities that declare the default category, the ones
            // startActivity could resolve.
            pm.queryIntentActivities(dummyIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(dummyIntent, PackageManager.MATCH_DEFAULT_ONLY)
        }

        // Each matching activity becomes its own entry, so an app with two share activities
        // appears twice with the same package and app name but different activity names and
        // labels.
        for (ri in resolveInfos) {
            try {
                val packageName = ri.activityInfo.packageName
                val activityName = ri.activityInfo.name
                val ai = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getApplicationInfo(packageName, 0)
                }
                val displayName = pm.getApplicationLabel(ai).toString()
                // The activity's own label can differ from the app label, for example when an app
                // offers separate share targets.
                val displayAppName = ri.loadLabel(pm)?.toString() ?: ri.activityInfo.loadLabel(pm).toString()
                val icon = pm.getApplicationIcon(packageName)
                val iconBase64 = drawableToBase64(icon)
                val installedApp = InstalledApp(
                    packageName,
                    displayName,
                    icon,
                    iconBase64,
                    activityName,
                    displayAppName
                )
                list.add(installedApp)
                logInfo("发现应用: $displayName / $packageName")
            } catch (e: Exception) {
                logInfo("获取应用失败: ${e.message}")
            }
        }
        return list
    }

    private fun createDummyUri(): Uri {
        return Uri.parse("content://com.example.provider/dummy")
    }
}

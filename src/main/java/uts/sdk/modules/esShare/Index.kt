/*
 * Exposes the share module's entry points, each handing ShareParameters and the application
 * context to SystemShareManager.shared. The ByJs variants rebuild a ShareParameters from a
 * ShareParametersJSONObject, wrapping each optional JS callback in a Kotlin lambda. shareContent
 * runs the share inside a UTSPromise, while shareTargetApp calls it directly and returns nothing.
 */
package uts.sdk.modules.esShare

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import io.dcloud.uts.wrapUTSPromise
import kotlinx.coroutines.Deferred

/**
 * 系统分享功能
 * @param params 分享参数
 * @returns Promise 分享结果
 */
fun shareContent(params: ShareParameters): UTSPromise<Unit> {
    // The share call runs inside the wrapUTSPromise block, which produces the returned promise.
    return wrapUTSPromise {
        // The `!!` throws NullPointerException if no application context is available.
        SystemShareManager.shared.share(params, UTSAndroid.getAppContext()!!, params.openLog)
    }
}

/**
 * Android 平台不支持 TestFlight 环境检测
 * @returns false
 */
fun isTestFlightEnvironment(): Boolean {
    console.log("Android 平台默认非 TestFlight 环境");
    // Fixed result on Android; the log line is the only other effect.
    return false
}

/**
 * 获取当前设备已安装的支持分享的应用程序
 * @param callback 接收已安装应用列表的回调
 */
fun getInstalledApps(callback: (data: Any) -> Unit) {
    // The manager's result goes to callback synchronously on the calling thread.
    callback(SystemShareManager.shared.getInstalledApps(UTSAndroid.getAppContext()!!));
}

/**
 * 分享给指定应用
 * @param params 分享参数
 */
fun shareTargetApp(params: ShareParameters)  {
    SystemShareManager.shared.share(params, UTSAndroid.getAppContext()!!,  params.openLog)
}

// JS API 导出
suspend fun shareContentByJs(params: ShareParametersJSONObject): Deferred<Unit> {
    // A missing JS callback becomes a no-op lambda, and fail forwards msg unchanged. toDeferred
    // adapts the promise for this suspend export.
    return shareContent(ShareParameters(
        type = params.type,
        title = params.title,
        content = params.content,
        imageUrl = params.imageUrl,
        fileUrl = params.fileUrl,
        openLog = params.openLog,
        success = {
            params.success?.invoke();
        },
        fail = { msg ->
            params.fail?.invoke(msg);
        },
        complete = {
            params.complete?.invoke();
        },
        targetPackage = params.targetPackage,
        targetActivity = params.targetActivity,
    )).toDeferred();
}

fun isTestFlightEnvironmentByJs(): Boolean {
    return isTestFlightEnvironment();
}

fun getInstalledAppsByJs(callback: UTSCallback) {
    // 复用回调上已缓存的函数对象，没有时先创建并缓存
    if (callback.fnJS == null) {
        // Later calls with the same UTSCallback reuse this cached lambda, which forwards data to
        // callback.invoke.
        callback.fnJS = { data: Any ->
            callback.invoke(data);
        }
    }
    @Suppress("UNCHECKED_CAST")
    getInstalledApps(callback.fnJS as (data: Any) -> Unit);
}

fun shareTargetAppByJs(params: ShareParametersJSONObject){
     // Same field mapping as shareContentByJs, but with no promise, so this returns as soon as
     // share returns.
     shareTargetApp(ShareParameters(
        type = params.type,
        title = params.title,
        content = params.content,
        imageUrl = params.imageUrl,
        fileUrl = params.fileUrl,
        openLog = params.openLog,
        success = {
            params.success?.invoke();
        },
        fail = { msg ->
            params.fail?.invoke(msg);
        },
        complete = {
            params.complete?.invoke();
        },
        targetPackage = params.targetPackage,
        targetActivity = params.targetActivity,
    ));
}

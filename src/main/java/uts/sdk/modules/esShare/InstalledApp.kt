package uts.sdk.modules.esShare

import android.graphics.drawable.Drawable
import io.dcloud.uts.UTSObject

/**
 * 已安装的支持分享的应用
 */
open class InstalledApp(
    var packageName: String,
    var displayName: String,
    var icon: Drawable,
    var iconBase64: String,
    var activityName: String,
    var displayAppName: String
) : UTSObject()

package uts.sdk.modules.esShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject

/**
 * 分享参数类
 */
open class ShareParameters(
    @JsonNotNull
    var type: String,
    var title: String? = null,
    var content: String? = null,
    var imageUrl: String? = null,
    var fileUrl: String? = null,
    @JsonNotNull
    var openLog: Boolean = false,
    var targetPackage: String? = null,
    var targetActivity: String? = null,
    var success: (() -> Unit)? = null,
    var fail: ((msg: Any) -> Unit)? = null,
    var complete: (() -> Unit)? = null
) : UTSObject()

/**
 * JS 调用的分享参数类
 */
open class ShareParametersJSONObject(
    @JsonNotNull
    var type: String,
    var title: String? = null,
    var content: String? = null,
    var imageUrl: String? = null,
    var fileUrl: String? = null,
    @JsonNotNull
    var openLog: Boolean = false,
    var targetPackage: String? = null,
    var targetActivity: String? = null,
    var success: UTSCallback? = null,
    var fail: UTSCallback? = null,
    var complete: UTSCallback? = null
) : UTSObject()

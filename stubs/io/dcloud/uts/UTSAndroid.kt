// Stand-in for the app runtime's UTSAndroid, which is not served: it gives back the Context that
// the host set and resolves "/static/…" paths under the app's files dir.
package io.dcloud.uts

import android.content.Context
import java.io.File

object UTSAndroid {
    private var appContext: Context? = null

    fun setAppContext(context: Context?) {
        appContext = context
    }

    fun getAppContext(): Context? = appContext

    fun getResourcePath(path: String): String {
        return File(appContext!!.filesDir, path.removePrefix("/")).path
    }
}

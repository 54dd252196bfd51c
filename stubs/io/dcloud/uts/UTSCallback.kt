// Stand-in for the app runtime's UTSCallback, which is not served: the JS callback that the host
// hands in; fnJS caches the Kotlin function made for it.
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

// Stand-in for the app runtime's console, which is not served: log prints its arguments.
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

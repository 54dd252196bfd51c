// Stand-in for the app runtime's promises, which are not served: wrapUTSPromise starts its block
// at once on the caller's thread as a coroutine, and toDeferred gives that coroutine's Deferred.
package io.dcloud.uts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class UTSPromise<T>(val deferred: Deferred<T>)

fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> {
    return UTSPromise(CoroutineScope(Dispatchers.Unconfined).async(start = CoroutineStart.UNDISPATCHED) { block() })
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

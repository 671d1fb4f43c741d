// Stand-in for the host runtime (no registry serves it): only what this project calls.
// Promise handlers run as soon as the promise settles, on the thread that settles it.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

open class UTSPromise<T>(executor: (resolve: (value: T) -> Unit, reject: (reason: Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var result: Any? = null
    private val handlers = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(true, it) }, { settle(false, it) })
        } catch (e: Throwable) {
            settle(false, e)
        }
    }

    private fun settle(ok: Boolean, value: Any?) {
        if (settled) {
            return
        }
        settled = true
        fulfilled = ok
        result = value
        handlers.toList().forEach { it() }
        handlers.clear()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <R> chain(onFulfilled: ((T) -> R)?, onRejected: ((Any?) -> R)?): UTSPromise<R> = UTSPromise { resolve, reject ->
        val run = {
            try {
                if (fulfilled) {
                    if (onFulfilled != null) resolve(onFulfilled(result as T)) else resolve(result as R)
                } else {
                    if (onRejected != null) resolve(onRejected(result)) else reject(result)
                }
            } catch (e: Throwable) {
                reject(e)
            }
        }
        if (settled) run() else handlers.add(run)
    }

    /** A rejection passes through to the next catch. */
    fun <R> then(onFulfilled: (value: T) -> R): UTSPromise<R> = chain(onFulfilled, null)

    fun catch(onRejected: (reason: Any?) -> Any?): UTSPromise<Any?> = chain(null, onRejected)
}

/** Carries a rejection reason that is not a Throwable through a suspended await. */
class UTSPromiseRejection(val reason: Any?) : Exception(reason.toString())

suspend fun <T> await(promise: UTSPromise<T>): T = suspendCoroutine { continuation ->
    promise.then { continuation.resume(it) }.catch {
        continuation.resumeWithException(it as? Throwable ?: UTSPromiseRejection(it))
    }
}

/** Runs an async block as a promise: its value resolves it, a throw rejects it. */
fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> = UTSPromise { resolve, reject ->
    block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome ->
        outcome.fold(resolve) { reject(if (it is UTSPromiseRejection) it.reason else it) }
    })
}

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

/** JS setTimeout on the main looper; the id is what clearTimeout takes. */
fun setTimeout(callback: () -> Unit, delay: Number): Number {
    val id = ++lastTimerId
    val runnable = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = runnable
    timerHandler.postDelayed(runnable, delay.toLong())
    return id
}

fun clearTimeout(id: Number) {
    timers.remove(id.toInt())?.let { timerHandler.removeCallbacks(it) }
}

// Stand-in for Anko's doAsync/uiThread (no registry serves the library here): the
// block runs on a background pool; uiThread hands its block to the main thread.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
    Thread(r, "anko-async").apply { isDaemon = true }
}

/**
 * Runs the task on a background thread; anything it throws is logged and swallowed.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            Log.e("AnkoAsync", "doAsync task failed", t)
        }
    })
}

/**
 * Posts f to the main thread with the referent; false (and nothing posted) when it is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    // Always posts, even from the main thread; Anko calls f at once there.
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}

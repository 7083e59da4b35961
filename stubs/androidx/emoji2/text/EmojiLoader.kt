// Stand-in for shrunk emoji2 classes (i_2: metadata loader, q_2: font-request loader, k_2: its callback, l_2: background loader): there is no emoji font provider here, so loading reports failure.
package androidx.emoji2.text

import android.content.Context
import callback.InitCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface i_2 {
    fun a(callback: k_2)
}

/** Loads the emoji metadata on executor f, set under lock d. */
class q_2(@JvmField val context: Context) : i_2 {
    @JvmField val d = Any()
    @JvmField var f: Executor? = null

    override fun a(callback: k_2) {
        val executor = synchronized(d) { f } ?: Executor { it.run() }
        executor.execute { callback.onFailed(IllegalStateException("No emoji font provider")) }
    }
}

/** Hands the result on to callback and then shuts executor down. */
class k_2(private val callback: InitCallback, private val executor: ThreadPoolExecutor) {
    fun onFailed(throwable: Throwable) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}

class l_2(@JvmField val a: Context)

// Stand-in for the maker's com.fenrorex.universal.thread.ExecutorManager: shared thread pools (daemon threads).
package com.fenrorex.universal.thread

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ExecutorManager private constructor() {
    /** General work, four threads. */
    val commonThread: ThreadPoolExecutor = pool(4, "universal-common")

    /** One thread: recognition tasks run one at a time, in the order queued. */
    val recognitionThread: ThreadPoolExecutor = pool(1, "universal-recognition")

    companion object {
        private val instance by lazy { ExecutorManager() }

        fun build(): ExecutorManager = instance

        private fun pool(threads: Int, name: String) =
            ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
                Thread(r, name).apply { isDaemon = true }
            }.apply { allowCoreThreadTimeOut(true) }
    }
}

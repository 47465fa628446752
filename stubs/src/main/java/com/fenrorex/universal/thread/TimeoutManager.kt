// Stand-in for the maker's com.fenrorex.universal.thread.TimeoutManager: calls onTimeout(session) once a task's
// time has passed, unless it was cancelled first.
package com.fenrorex.universal.thread

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TimeoutManager<T>(private val callback: ICallback<T>) {
    interface ICallback<T> {
        fun onTimeout(session: T)
    }

    private val tasks = HashMap<T, ScheduledFuture<*>>()
    private val timer = ScheduledThreadPoolExecutor(1) { r -> Thread(r, "universal-timeout").apply { isDaemon = true } }
        .apply {
            setKeepAliveTime(1, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
            removeOnCancelPolicy = true
        }

    /** (Re)arms the timeout of a session. */
    @Synchronized
    fun addTask(session: T, timeoutMs: Int) {
        tasks.remove(session)?.cancel(false)
        lateinit var future: ScheduledFuture<*>
        future = timer.schedule({
            if (synchronized(this) { tasks.remove(session, future) }) callback.onTimeout(session)
        }, timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        tasks[session] = future
    }

    @Synchronized
    fun cancel(session: T) {
        tasks.remove(session)?.cancel(false)
    }

    /** Cancels every pending timeout; the manager can still be used afterwards. */
    @Synchronized
    fun destroy() {
        tasks.values.forEach { it.cancel(false) }
        tasks.clear()
    }
}

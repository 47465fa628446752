/*
 * Keeps a binding to a translation service in another app package and exposes its remote interface
 * to subclasses. Construction starts binding at once. The ServiceConnection callbacks update
 * mService and the isBinding and isConnecting flags, and notify the subclass through onConnected
 * and onDisconnected. They also rebind after a disconnect, up to five times in a row, or after a
 * binder death. isConnecting, together with lastConnectClock, keeps overlapping connect calls from
 * binding again within three seconds.
 */
package com.microsoft.translator

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.SystemClock

import com.fenrorex.logger.Logger
import com.microsoft.translator.service.app.ITranslatorApi

import java.util.concurrent.atomic.AtomicBoolean

abstract class ITranslator(private val context: Context) {

    private val packageName = "com.microsoft.translator"

    private val serviceName = "com.microsoft.translator.service.app.TranslationService"

    /**
     * Holds the result of the last bindService call; it gates both reconnects after a disconnect
     * and the unbind in onDestroy.
     */
    internal var isAllow: Boolean = false
    internal var isConnecting = AtomicBoolean(false)
    internal var isBinding = AtomicBoolean(false)
    /**获取到的远程TranslatorApi, 与远程建立通信。*/
    internal var mService: ITranslatorApi? = null
    /**连接失败次数计数*/
    internal var failureCount = 0

    private var lastConnectClock = 0L

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            isBinding.set(false)
            mService = null
            isConnecting.set(false)
            Logger.w("local translate service disconnect")
            onDisconnected()

            // Counts consecutive disconnects: the first five each retry the bind, and from the
            // sixth on no retry happens until a successful connection resets the count to zero.
            failureCount++
            if (isAllow && failureCount <= 5)
                connect()
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mService = ITranslatorApi.Stub.asInterface(service)
            isBinding.set(mService != null)
            Logger.w("local translate service connect, state = $isBinding")
            onConnected()

            failureCount = 0
            isConnecting.set(false)

            service?.linkToDeath(object : IBinder.DeathRecipient {
                override fun binderDied() {
                    Logger.i("listener link to death")
                    mService?.asBinder()?.unlinkToDeath(deathRecipient, 0)
                    connect()
                }
            }, 0)
        }
    }

    internal val deathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Logger.i("service unlink to death")
        }
    }

    init {
        connect()
    }

    internal fun connect() {
        // Only one caller can flip isConnecting from false to true. A later caller forces a fresh
        // attempt only if the pending one is at least 3000 ms old; a bind begun at uptime 10000 ms
        // is retried by a call at 13000 ms or later.
        if (!isConnecting.compareAndSet(false, true)) {
            if (SystemClock.uptimeMillis() - lastConnectClock >= 3000) {
                isConnecting.set(false)
                connect()
            }
            Logger.i("isConnecting is true")
            return
        }

        lastConnectClock = SystemClock.uptimeMillis()

        val intent = Intent().apply {
            component = ComponentName(packageName, serviceName)
        }

        isAllow = context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)

        Logger.i("bind local translate service, state = $isAllow")

        // A refused bind clears the flag at once, since no connection callback will arrive to
        // clear it.
        if (!isAllow)
            isConnecting.set(false)
    }

    /**通信连接是否有效。*/
    fun isConnected(): Boolean {
        return isAllow && isBinding.get() && mService != null
    }

    internal fun getService(): ITranslatorApi? {
        return getService(false)
    }

    internal fun getService(wait: Boolean): ITranslatorApi? {
        if (!isConnected()) {
            connect()
        }

        // Polls every 10 ms and gives up after 201 sleeps, about two seconds, returning whatever
        // mService holds then, possibly null. The connection callbacks run on the main thread, so
        // waiting there cannot see them arrive.
        if (wait) {
            var i = 0
            val max = 200
            while (!isConnected()) {
                sleep(10)
                if (i++ == max)
                    break
            }
        }

        Logger.i("binder is alive : ${mService?.asBinder()?.isBinderAlive} ")

        return mService
    }

    private fun sleep(time: Long) {
        try {
            Thread.sleep(time)
        } catch (e: Exception) {
            e.printStackTrace()
            // Restores the interrupt flag that Thread.sleep clears when it throws.
            if (e is InterruptedException) Thread.currentThread().interrupt()
        }
    }

    internal fun onDestroy() {
        try {
            // Unbinds whenever a bind was accepted, connected or not yet.
            if (isAllow) {
                Logger.i("unbind service")
                context.applicationContext.unbindService(connection)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    abstract fun onConnected()

    abstract fun onDisconnected()
}

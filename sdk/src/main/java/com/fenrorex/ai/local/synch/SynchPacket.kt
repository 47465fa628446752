/*
 * Sends local packets to the sync service and reports the outcome through an optional callback.
 * synch flattens each LocalPacket's asr, tts and mt packets into one list. It wraps that list in a
 * PacketBody with the device serial and a mark of 1, then posts it through IService. Reply code
 * 8000 goes to onReply, while other codes and transport errors go to onError.
 */
package com.fenrorex.ai.local.synch

import android.annotation.SuppressLint
import android.os.Build
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.entity.PacketBody
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object SynchPacket {

    interface ICallback {
        fun onReply(packets: List<Packet>?)

        /**
         * Receives the server's code, -1 when the reply carries no code, or 1007 when the request
         * itself fails.
         */
        fun onError(state: Int)
    }

    @SuppressLint("CheckResult")
    fun synch(packets: List<LocalPacket>, callback: ICallback?) {
        val body = PacketBody().also {
            it.identification = Build.SERIAL
            it.onlyMark = 1
            it.languages = toPackets(packets)
        }

        // Both subscribing and observing use the io scheduler, so ICallback methods are invoked on
        // a background thread.
        IService.build().synchLocalPack(BaseMsg(body)).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeWith(object : Observer<BaseReply<List<Packet>>> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(value: BaseReply<List<Packet>>) {
                        when (value.code) {
                            // Only code 8000 counts as success, and the reply body is passed on as
                            // is, even if null.
                            8000 -> {
                                callback?.onReply(value.body)
                            }
                            else -> {
                                callback?.onError(value.code ?: -1)
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        callback?.onError(1007)
                        Logger.e(e, "synch local packet")
                    }
                })
    }

    /**
     * Keeps the asr, tts and mt order within each item and skips packets that are absent. For
     * example, an item with asr and mt followed by one with only tts gives [asr1, mt1, tts2].
     * Empty input returns null, not an empty list.
     */
    private fun toPackets(locals: List<LocalPacket>): List<Packet>? {
        var result: MutableList<Packet>? = null
        if (locals.isNotEmpty()) {
            result = mutableListOf()
            for (item in locals) {
                if (item.asrPacket != null) result.add(item.asrPacket!!)
                if (item.ttsPacket != null) result.add(item.ttsPacket!!)
                if (item.mtPacket != null) result.add(item.mtPacket!!)
            }
        }
        return result
    }
}

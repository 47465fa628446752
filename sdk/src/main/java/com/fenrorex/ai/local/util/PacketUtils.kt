package com.fenrorex.ai.local.util

import android.content.Context
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils

object PacketUtils {

    /**
     * Type 0, 1 and 2 select the ASR, TTS and MT packet for the same language. Any other type
     * gives null.
     */
    fun getPacket(packets: List<LocalPacket>?, packet: Packet): Packet? {
        val local = getLocalPacket(packets, packet.langId)
        return local?.run {
            when (packet.type) {
                0 -> asrPacket
                1 -> ttsPacket
                2 -> mtPacket
                else -> null
            }
        }
    }

    fun getLocalPacket(packets: List<LocalPacket>?, langId: Int): LocalPacket? {
        return packets?.let {
            // With duplicate language ids the first entry wins. A null or empty list gives null.
            if (it.isNotEmpty()) return it.firstOrNull {
                it.langId == langId
            }
            return null
        }
    }

    fun getSupportLanguages(context: Context): List<Language>? {
        val list = ConfigUtils.getOfflineConfigList(context)
        if (list != null && list.size > 0) {
            val source = mutableListOf<Language>()
            // Languages are merged by id, keeping first-seen order. A later duplicate replaces the
            // value in place. An empty config gives null.
            val map = mutableMapOf<Int, Language>()
            list.forEach {
                map.put(it.from.id, it.from)
                map.put(it.to.id, it.to)
            }
            map.forEach {
                source.add(it.value)
            }
            return source
        }
        return null
    }

    fun refreshProgress(localPacket: LocalPacket): LocalPacket {
        val progress = getProgress(localPacket)
        localPacket.progress = progress
        // Order matters: completion outranks any state 1, which outranks paused and pushing.
        localPacket.state = when {
            progress == 100 -> 4
            localPacket.asrPacket?.state == 1 || localPacket.ttsPacket?.state == 1 || localPacket.mtPacket?.state == 1 -> 1
            isPause(localPacket) -> 2
            isPushing(localPacket) -> 5
            else -> 0
        }
        return localPacket
    }

    fun getProgress(packet: LocalPacket): Int {
        val asr = packet.asrPacket
        val tts = packet.ttsPacket
        val mt = packet.mtPacket

        var progress = 0
        // Each unfinished packet adds at most 33, so only three finished packets give 100. For
        // example, 33 + 16 + 0 = 49.
        if (asr != null && tts != null && mt != null) {
            progress = if (asr.state == 4 && asr.state == tts.state && asr.state == mt.state) 100 else getProgress(asr) + getProgress(
                tts
            ) + getProgress(mt)
        }

        // Language 64 only needs the MT packet
        if (packet.langId == 64) {
            // Here MT progress is tripled: half the bytes gives 16 * 3 = 48. This overrides the
            // three-packet sum.
            if (mt != null && mt.state == 4) {
                progress = 100
            } else progress = if (mt != null) getProgress(mt) * 3
            else 0
        }
        return progress
    }

    private fun getProgress(packet: Packet): Int {
        return when (packet.state) {
            4 -> 33
            else -> if (packet.totalBytes == 0L) 0 else ((packet.readBytes * 100 / packet.totalBytes / 3).toInt())
        }
    }

    private fun isPause(packet: LocalPacket): Boolean {
        val asr = packet.asrPacket
        val tts = packet.ttsPacket
        val mt = packet.mtPacket
        // Paused means all three are in state 2, or exactly one is 2 and the others are 4. A null
        // packet never matches.
        if (asr?.state == 2 && tts?.state == 2 && mt?.state == 2) return true
        if (asr?.state == 2 && tts?.state == 4 && mt?.state == 4) return true
        if (tts?.state == 2 && asr?.state == 4 && mt?.state == 4) return true
        if (mt?.state == 2 && asr?.state == 4 && tts?.state == 4) return true

        return false
    }

    private fun isPushing(packet: LocalPacket): Boolean {
        val asr = packet.asrPacket
        val tts = packet.ttsPacket
        val mt = packet.mtPacket
        // Same pattern as isPause, using state 5.
        if (asr?.state == 5 && tts?.state == 5 && mt?.state == 5) return true
        if (asr?.state == 5 && tts?.state == 4 && mt?.state == 4) return true
        if (tts?.state == 5 && asr?.state == 4 && mt?.state == 4) return true
        if (mt?.state == 5 && asr?.state == 4 && tts?.state == 4) return true

        return false
    }
}

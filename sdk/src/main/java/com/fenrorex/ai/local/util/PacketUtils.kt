/*
 * Looks up, summarises and grades offline language packets, where each LocalPacket holds an ASR, a
 * TTS and an MT Packet for one language id. getPacket builds on getLocalPacket to reach one part,
 * and getSupportLanguages lists the distinct languages of the offline configuration.
 * refreshProgress writes the combined progress from getProgress into the given LocalPacket, along
 * with a state chosen from the parts' states.
 */
package com.fenrorex.ai.local.util

import android.content.Context
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_ASR
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_MT
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_TTS
import com.fenrorex.ai.local.LConstant.PACK_STATE_COMPLETED
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADING
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADPAUSE
import com.fenrorex.ai.local.LConstant.PACK_STATE_PUSHING
import com.fenrorex.ai.local.LConstant.PACK_STATE_UPDATEABLE
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils

object PacketUtils {

    /**
     * Null when no LocalPacket has the packet's language id or the type is none of ASR, TTS and
     * MT.
     */
    fun getPacket(packets: List<LocalPacket>?, packet: Packet): Packet? {
        val local = getLocalPacket(packets, packet.langId)
        return local?.run {
            when (packet.type) {
                ENGINE_TYPE_ASR -> asrPacket
                ENGINE_TYPE_TTS -> ttsPacket
                ENGINE_TYPE_MT -> mtPacket
                else -> null
            }
        }
    }

    /**
     * Null or empty input gives null; with duplicate language ids the first match wins.
     */
    fun getLocalPacket(packets: List<LocalPacket>?, langId: Int): LocalPacket? {
        return packets?.let {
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
            val map = mutableMapOf<Int, Language>()
            // Each pair adds both its source and target language, keyed by id so repeats collapse;
            // e.g. en to zh and zh to ja give en, zh, ja in first-seen order. Null or empty config
            // gives null.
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
        // The first matching rule wins: complete progress, then any part downloading, then pause,
        // then pushing, else updatable.
        localPacket.state = when {
            progress == 100 -> PACK_STATE_COMPLETED
            localPacket.asrPacket?.state == PACK_STATE_DOWNLOADING || localPacket.ttsPacket?.state == PACK_STATE_DOWNLOADING || localPacket.mtPacket?.state == PACK_STATE_DOWNLOADING -> PACK_STATE_DOWNLOADING
            isPause(localPacket) -> PACK_STATE_DOWNLOADPAUSE
            isPushing(localPacket) -> PACK_STATE_PUSHING
            else -> PACK_STATE_UPDATEABLE
        }
        return localPacket
    }

    fun getProgress(packet: LocalPacket): Int {
        val asr = packet.asrPacket
        val tts = packet.ttsPacket
        val mt = packet.mtPacket

        var progress = 0
        // Each part is worth at most 33, so the sum tops out at 99 and all three completed is
        // lifted to 100; e.g. ASR completed 33, TTS half read 16, MT unstarted 0 gives 49. A
        // missing part leaves 0 unless the language is 64.
        if (asr != null && tts != null && mt != null) {
            progress = if (asr.state == PACK_STATE_COMPLETED && asr.state == tts.state && asr.state == mt.state) 100 else getProgress(asr) + getProgress(
                tts
            ) + getProgress(mt)
        }

        // Language 64 only needs the MT packet
        if (packet.langId == 64) {
            // This overrides the three-part result by tripling MT alone; e.g. 50% read gives 16
            // times 3, so 48.
            if (mt != null && mt.state == PACK_STATE_COMPLETED) {
                progress = 100
            } else progress = if (mt != null) getProgress(mt) * 3
            else 0
        }
        return progress
    }

    private fun getProgress(packet: Packet): Int {
        // Completed counts 33; otherwise integer math scales bytes read to a third, e.g. 750 of
        // 1000 gives 75 then 25, and a zero total gives 0 instead of dividing by zero.
        return when (packet.state) {
            PACK_STATE_COMPLETED -> 33
            else -> if (packet.totalBytes == 0L) 0 else ((packet.readBytes * 100 / packet.totalBytes / 3).toInt())
        }
    }

    /**
     * Paused only when all three parts are paused, or exactly one is paused and the other two are
     * completed; a null part never matches.
     */
    private fun isPause(packet: LocalPacket): Boolean {
        val asr = packet.asrPacket
        val tts = packet.ttsPacket
        val mt = packet.mtPacket
        if (asr?.state == PACK_STATE_DOWNLOADPAUSE && tts?.state == PACK_STATE_DOWNLOADPAUSE && mt?.state == PACK_STATE_DOWNLOADPAUSE) return true
        if (asr?.state == PACK_STATE_DOWNLOADPAUSE && tts?.state == PACK_STATE_COMPLETED && mt?.state == PACK_STATE_COMPLETED) return true
        if (tts?.state == PACK_STATE_DOWNLOADPAUSE && asr?.state == PACK_STATE_COMPLETED && mt?.state == PACK_STATE_COMPLETED) return true
        if (mt?.state == PACK_STATE_DOWNLOADPAUSE && asr?.state == PACK_STATE_COMPLETED && tts?.state == PACK_STATE_COMPLETED) return true

        return false
    }

    /**
     * Same pattern as isPause, for the pushing state.
     */
    private fun isPushing(packet: LocalPacket): Boolean {
        val asr = packet.asrPacket
        val tts = packet.ttsPacket
        val mt = packet.mtPacket
        if (asr?.state == PACK_STATE_PUSHING && tts?.state == PACK_STATE_PUSHING && mt?.state == PACK_STATE_PUSHING) return true
        if (asr?.state == PACK_STATE_PUSHING && tts?.state == PACK_STATE_COMPLETED && mt?.state == PACK_STATE_COMPLETED) return true
        if (tts?.state == PACK_STATE_PUSHING && asr?.state == PACK_STATE_COMPLETED && mt?.state == PACK_STATE_COMPLETED) return true
        if (mt?.state == PACK_STATE_PUSHING && asr?.state == PACK_STATE_COMPLETED && tts?.state == PACK_STATE_COMPLETED) return true

        return false
    }
}

/*
 * Keeps an in-memory list of per-language offline packet groups, each holding a speech
 * recognition, a speech synthesis and a translation part, built from the offline language config,
 * the packet database and checks on disk. Loading runs on background threads, and both a
 * language-change broadcast and checkUpdate can rebuild the list. Server replies and PacketManager
 * download callbacks write their state into the matching part, after which the group's progress
 * and state are recomputed. mPackets is shared by these worker threads and by callers, and every
 * change reaches the caller only through mCallback, so setCallback must be called before any
 * refresh can be seen.
 */
package com.fenrorex.ai.local.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_ASR
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_MT
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_TTS
import com.fenrorex.ai.local.LConstant.PACK_STATE_COMPLETED
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADFINISH
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADING
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADPAUSE
import com.fenrorex.ai.local.LConstant.PACK_STATE_PUSHING
import com.fenrorex.ai.local.LConstant.PACK_STATE_UPDATEABLE
import com.fenrorex.ai.local.db.PacketDB
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.shell.LocalHelper
import com.fenrorex.ai.local.synch.SynchPacket
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.MD5
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Construction starts the background load, hooks the PacketManager callbacks and registers a
 * broadcast receiver; destroy only unregisters that receiver.
 */
class LocalManagerOld(private val context: Context) : IManager {

    /**
     * Holds one Packet row per language id and engine type; getPacket inserts a row the first time
     * a pair is seen.
     */
    private val mDatabase = PacketDB(context)

    /**
     * Stays null until the first background load finishes, so getPacketList can return null right
     * after construction; the order follows getSupportLanguages.
     */
    internal var mPackets: List<LocalPacket>? = null

    internal var mCallback: ICallback? = null

    /**
     * Lets only one loadLocalPacket call build a new list at a time; a call that finds the flag
     * set returns the current mPackets instead.
     */
    private val loading = AtomicBoolean(false)

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // On a language-change broadcast the list is rebuilt on a new thread, and onRefresh
            // fires even if the load returned null.
            when (intent?.action) {
                "com.fenrorex.universal.LocalLanguageChange" -> {
                    Logger.d("on local language change")
                    //重新加载packets
                    Thread {
                        // loadLocalPacket merges each new group with the group of the same langId
                        // still in mPackets, so download state held in memory carries over into
                        // the rebuilt list.
                        this@LocalManagerOld.mPackets = loadLocalPacket()
                        mCallback?.onRefresh(mPackets)
                    }.start()

                }
            }
        }
    }

    /**
     * The load starts before initDownload, so download callbacks can arrive while mPackets is
     * still null; refreshFromDownload then finds no group and does nothing.
     */
    init {
        Logger.d("init local manager")

        //init packets
        asynchLoadLocalPacket()

        //init download
        initDownload()

        //register receiver
        val filter = IntentFilter()
        filter.addAction("com.fenrorex.universal.LocalLanguageChange")
        // The receiver stays registered on this context until destroy is called.
        context.registerReceiver(mReceiver, filter)
    }

    override fun setCallback(callback: ICallback) {
        this.mCallback = callback
    }

    override fun getPacketList(): List<LocalPacket>? {
        return mPackets
    }

    override fun startDownload(packet: LocalPacket) {
        // Progress and state for this download come back through the PacketManager callback set in
        // initDownload.
        PacketManager.startDownload(packet)
    }

    override fun pauseDownload(packet: LocalPacket) {
        PacketManager.stopDownload(packet)
        // Only the group's own state is set here; its parts and progress are left as they were
        // until the next recompute.
        packet.state = PACK_STATE_DOWNLOADPAUSE
        mCallback?.onRefresh(mPackets)
    }

    /**
     * Returns true at once; the outcome arrives later through onUpdate, with the error state from
     * SynchPacket or 0 after a non-null reply. A null reply gives no callback, and nothing is sent
     * at all if mPackets is still null.
     */
    override fun checkUpdate(): Boolean {

        Thread {
            //检测是否有新的语言列表
            if (isLanguageChange()) {
                Logger.i("local language list change")
                // The list is rebuilt only when the language ids, or their order, differ from the
                // current groups.
                mPackets = loadLocalPacket()
            }
            if (mPackets != null) {
                SynchPacket.synch(mPackets!!, object : SynchPacket.ICallback {
                    override fun onError(state: Int) {
                        mCallback?.onUpdate(state)
                        Logger.w("local check update error $state")
                    }

                    override fun onReply(packets: List<Packet>?) {
                        if (packets != null) {
                            refreshFromServer(packets)
                            mCallback?.onUpdate(0)
                            mCallback?.onRefresh(mPackets)
                        }
                    }

                })
            }
        }.start()
        return true
    }


    /**
     * Returns true at once. On a worker thread it cleans the files through PacketManager with the
     * second argument false, then resets each part to updateable with 0 read bytes and saves it.
     * It recomputes the group and notifies the caller. LocalHelper.deletePacket runs even when no
     * group has this langId.
     */
    override fun deletePacket(langId: Int): Boolean {
        Thread {
            val localPacket = getLocalPacket(langId)
            if (localPacket != null) {
                PacketManager.clean(localPacket, false)
                localPacket.asrPacket?.let {
                    it.state = PACK_STATE_UPDATEABLE
                    it.readBytes = 0
                    mDatabase.update(it)
                }
                localPacket.ttsPacket?.let {
                    it.state = PACK_STATE_UPDATEABLE
                    it.readBytes = 0
                    mDatabase.update(it)
                }
                localPacket.mtPacket?.let {
                    it.state = PACK_STATE_UPDATEABLE
                    it.readBytes = 0
                    mDatabase.update(it)
                }
                refreshLocalPacket(localPacket)
            }
            LocalHelper.deletePacket(langId)
            mCallback?.onRefresh(mPackets)
        }.start()
        return true
    }

    override fun destroy() {
        try {
            context.unregisterReceiver(mReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Compares the count first and then the ids position by position, so a reorder counts as a
     * change: config ids [1,2] against groups [2,1] give true. With both lists empty the result is
     * false.
     */
    internal fun isLanguageChange(): Boolean {
        val configs = getSupportLanguages()
        val newCount = configs?.size ?: 0
        val curCount = mPackets?.size ?: 0
        var bRet = newCount != curCount
        if (!bRet) {
            if (curCount > 0) {
                for (i in 0 until curCount) {
                    val newId = configs?.get(i)?.id
                    val curId = mPackets?.get(i)?.langId
                    if (newId != curId) {
                        bRet = true
                        break
                    }
                }
            }
        }
        return bRet
    }

    /**
     * Progress, error and completion all route through refreshFromDownload; errors are also
     * forwarded to the caller.
     */
    private fun initDownload() {
        PacketManager.init(context)
        PacketManager.mCallback = object : PacketManager.ICallback {
            override fun onProgress(packet: Packet) {
                refreshFromDownload(packet)
            }

            override fun onError(packet: Packet, state: Int) {
                refreshFromDownload(packet)
                mCallback?.onError(packet, state)
                Logger.w("download error = $state, packet : $packet")

            }

            override fun onCompleted(packet: Packet) {
                refreshFromDownload(packet)
                Logger.i("download completed : $packet")
            }

            override fun onUpdateOk(packet: Packet) {
                // When PacketManager reports onUpdateOk, other components are told which language
                // changed through a broadcast carrying its langId.
                context.sendBroadcast(Intent(LConstant.ACTION_PACKET_UPDATE).putExtra(LConstant.EXTRA_LANGID, packet.langId))
            }
        }
    }

    /**
     * Finds the part of the same engine type in the group with the same langId; it gives null for
     * an unknown type or language.
     */
    private fun getPacketFromLocal(packet: Packet): Packet? {
        val localPacket = getLocalPacket(packet.langId)
        var destPacket: Packet? = null
        if (localPacket != null) {
            destPacket = when (packet.type) {
                ENGINE_TYPE_ASR -> localPacket.asrPacket
                ENGINE_TYPE_TTS -> localPacket.ttsPacket
                ENGINE_TYPE_MT -> localPacket.mtPacket
                else -> null
            }
        }
        return destPacket
    }


    /**
     * For each server packet whose md5 differs, the old files are cleaned and the part is marked
     * updateable with the new url, md5, version and size, totalBytes is set to packageSize, and
     * the row is saved. readBytes is not reset here. When the md5 matches, the live download state
     * is copied from PacketManager by id without saving. Afterwards every group is recomputed and
     * the caller is notified once.
     */
    internal fun refreshFromServer(packets: List<Packet>) {

        for (packet in packets) {
            Logger.i("refresh from server : $packet")
            val destPacket = getPacketFromLocal(packet)
            if (destPacket != null) {
                if (destPacket.md5 != packet.md5) {
                    //清除旧包
                    PacketManager.clean(destPacket)
                    destPacket.state = PACK_STATE_UPDATEABLE
                    destPacket.url = packet.url
                    destPacket.md5 = packet.md5
                    destPacket.packVersion = packet.packVersion
                    destPacket.packageSize = packet.packageSize
                    destPacket.totalBytes = packet.packageSize
                    mDatabase.update(destPacket)
                } else {
                    val downPacket = PacketManager.getPacket(destPacket.id)
                    if (downPacket != null) {
                        destPacket.state = downPacket.state
                        destPacket.readBytes = downPacket.readBytes
                        destPacket.totalBytes = downPacket.totalBytes
                    }
                }
            } else {
                Logger.w("update local packet is null")
            }
        }
        refreshLocalPacket()
        mCallback?.onRefresh(mPackets)
    }

    /**
     * Copies state and byte counts from the download into the matching part and recomputes its
     * group.
     */
    private fun refreshFromDownload(packet: Packet) {
        val destPacket = getPacketFromLocal(packet)
        if (destPacket != null) {
            destPacket.state = packet.state
            destPacket.readBytes = packet.readBytes
            destPacket.totalBytes = packet.totalBytes
            val localPacket = getLocalPacket(packet.langId)
            if (localPacket != null) {
                val preProgress = localPacket.progress
                refreshLocalPacket(localPacket)
                //进度变化通知
                if (destPacket.state == PACK_STATE_DOWNLOADING && localPacket.progress <= preProgress && localPacket.progress != 100) {
                    //进度未变化,并且未完成
                } else {
                    mCallback?.onRefresh(mPackets)
                }
            }
        }
    }

    /**
     * Group state priority: COMPLETED at progress 100, then DOWNLOADING if any part is
     * downloading, then the pause and push patterns, else UPDATEABLE.
     */
    private fun refreshLocalPacket(localPacket: LocalPacket): LocalPacket {
        localPacket.progress = getProgress(localPacket)
        localPacket.state = when {
            localPacket.progress == 100 -> PACK_STATE_COMPLETED
            localPacket.asrPacket?.state == PACK_STATE_DOWNLOADING -> PACK_STATE_DOWNLOADING
            localPacket.ttsPacket?.state == PACK_STATE_DOWNLOADING -> PACK_STATE_DOWNLOADING
            localPacket.mtPacket?.state == PACK_STATE_DOWNLOADING -> PACK_STATE_DOWNLOADING
            else -> {
                if (isPause(localPacket)) {
                    PACK_STATE_DOWNLOADPAUSE
                } else if (isPushing(localPacket)) {
                    PACK_STATE_PUSHING
                } else {
                    PACK_STATE_UPDATEABLE
                }
            }
        }
        return localPacket

    }

    /**
     * Does nothing when mPackets is null or empty.
     */
    private fun refreshLocalPacket() {
        if (mPackets != null && mPackets!!.isNotEmpty()) {
            for (localPacket in mPackets!!) {
                refreshLocalPacket(localPacket)
            }
        }
    }

    /**
     * Linear search by langId over the current list; it gives null before the first load.
     */
    private fun getLocalPacket(langId: Int): LocalPacket? {
        if (mPackets == null) {

            return null
        }
        for (packet in mPackets!!) {
            if (packet.langId == langId) {
                return packet
            }
        }
        return null
    }

    private fun asynchLoadLocalPacket() {
        Thread {
            mPackets = loadLocalPacket()
        }.start()
    }

    /**
     * Builds a fresh group for every supported language and gives null when there is no offline
     * config. The result is not stored here; callers assign it to mPackets themselves.
     */
    internal fun loadLocalPacket(): List<LocalPacket>? {
        Logger.i("load local packet")
        var packets: List<LocalPacket>? = null
        if (loading.compareAndSet(false, true)) {
            val supportLangs = getSupportLanguages()
            if (supportLangs != null && supportLangs.isNotEmpty()) {
                val list = ArrayList<LocalPacket>()
                for (lang in supportLangs) {
                    val packet = getLocalPacket(lang)
                    if (packet != null) {
                        list.add(packet)
                    }
                }
                packets = list
            }
            loading.set(false)
        } else {
            packets = mPackets
        }
        return packets
    }

    /**
     * Collects the source and target language of every config pair, removing duplicates by id
     * while keeping first-seen order. For example, pairs (1→2) and (2→3) give [1,2,3]. It gives
     * null when no config exists.
     */
    private fun getSupportLanguages(): List<Language>? {
        var languageList: ArrayList<Language>? = null
        //读取本地配置文件
        val configs = ConfigUtils.getOfflineConfigList(context)
        if (configs != null && configs.size > 0) {
            languageList = ArrayList()
            //按语言id去重，保持原有顺序
            val idMap = LinkedHashMap<Int, Language>()
            for (config in configs) {
                val src = config.from
                // In a LinkedHashMap, putting an existing key again keeps its first position but
                // replaces the stored Language.
                idMap[src.id] = src
                val dst = config.to
                idMap[dst.id] = dst
            }
            for ((_, lang) in idMap) {
                languageList.add(lang)
            }
        }
        return languageList
    }

    /**
     * 获取包状态
     * @param packet Packet
     * @return Int
     */
    private fun getPacketState(packet: Packet): Int {
        // Any state saved in the database is replaced by this check. The result is COMPLETED if
        // LocalHelper reports the model installed, DOWNLOADFINISH if the file at filePath exists
        // and its MD5 matches the stored md5, and UPDATEABLE otherwise.
        var state = PACK_STATE_UPDATEABLE
        //查找是否已存在模型
        val base = LocalHelper.hasLocalPacket(packet.langId, packet.type, packet.provider)
        //已存在，直接PASS
        if (base) {
            state = PACK_STATE_COMPLETED
        } else {
            //本地包修复
            if (!TextUtils.isEmpty(packet.filePath) && !TextUtils.isEmpty(packet.md5)) {
                val file = File(packet.filePath!!)
                if (file.exists()) {
                    // Hashes the whole file on the calling thread, which is the loading thread
                    // when reached from loadLocalPacket.
                    val md5 = MD5.md5(file)
                    if (packet.md5 == md5) {
                        state = PACK_STATE_DOWNLOADFINISH
                    }
                }
            }
        }
        return state
    }

    /**
     * Gives 0 unless all three parts exist, and 100 only when all three are COMPLETED; otherwise
     * it gives the sum of the part shares, at most 99. For example, ASR complete (33), TTS at 45
     * of 90 bytes (16) and MT not started (0) give 49.
     */
    private fun getProgress(packet: LocalPacket): Int {
        val asrPacket = packet.asrPacket
        val ttsPacket = packet.ttsPacket
        val mtPacket = packet.mtPacket
        return if (asrPacket != null && ttsPacket != null && mtPacket != null) {
            if (asrPacket.state == PACK_STATE_COMPLETED &&
                    asrPacket.state == ttsPacket.state &&
                    asrPacket.state == mtPacket.state) {
                100
            } else {
                getProgress(asrPacket) +
                        getProgress(ttsPacket) +
                        getProgress(mtPacket)
            }
        } else {
            0
        }
    }

    private fun getProgress(packet: Packet): Int {
        // A finished part counts 33, so three finished parts would sum to 99; the caller reports
        // that case as 100 instead. Otherwise the share is readBytes*100/totalBytes/3 in integer
        // math, e.g. 30 of 90 bytes gives 30*100/90/3 = 11. A part with readBytes 0, or with no
        // totalBytes known yet, gives 0 without dividing.
        return when (packet.state) {
            //完成计为33%
            PACK_STATE_COMPLETED -> 33
            //未开始下载计为0
            else -> if (packet.totalBytes == 0L || packet.readBytes == 0L) 0 else (packet.readBytes * 100 / packet.totalBytes / 3).toInt()
        }
    }

    /**
     * Checking the ASR part first, true only when all three parts are paused or when one part is
     * paused and the other two are completed. Two paused parts plus one completed part, such as
     * ASR and TTS paused with MT completed, give false.
     */
    private fun isPause(packet: LocalPacket): Boolean {
        //下载停止
        if (packet.asrPacket?.state == PACK_STATE_DOWNLOADPAUSE) {
            if (packet.ttsPacket?.state == PACK_STATE_DOWNLOADPAUSE &&
                    packet.mtPacket?.state == PACK_STATE_DOWNLOADPAUSE) {
                return true
            }
            if (packet.ttsPacket?.state == PACK_STATE_COMPLETED &&
                    packet.mtPacket?.state == PACK_STATE_COMPLETED) {
                return true
            }
            return false
        } else if (packet.ttsPacket?.state == PACK_STATE_DOWNLOADPAUSE) {
            if (packet.asrPacket?.state == PACK_STATE_COMPLETED &&
                    packet.mtPacket?.state == PACK_STATE_COMPLETED) {
                return true
            }
        } else if (packet.mtPacket?.state == PACK_STATE_DOWNLOADPAUSE) {
            if (packet.asrPacket?.state == PACK_STATE_COMPLETED &&
                    packet.ttsPacket?.state == PACK_STATE_COMPLETED) {
                return true
            }
        }
        return false
    }

    /**
     * Applies the same rule as isPause to the PUSHING state: all three pushing, or one pushing
     * with the other two completed.
     */
    private fun isPushing(packet: LocalPacket): Boolean {
        //推送中
        if (packet.asrPacket?.state == PACK_STATE_PUSHING) {
            if (packet.ttsPacket?.state == PACK_STATE_PUSHING &&
                    packet.mtPacket?.state == PACK_STATE_PUSHING) {
                return true
            }
            if (packet.ttsPacket?.state == PACK_STATE_COMPLETED &&
                    packet.mtPacket?.state == PACK_STATE_COMPLETED) {
                return true
            }
            return false
        } else if (packet.ttsPacket?.state == PACK_STATE_PUSHING) {
            if (packet.asrPacket?.state == PACK_STATE_COMPLETED &&
                    packet.mtPacket?.state == PACK_STATE_COMPLETED) {
                return true
            }
        } else if (packet.mtPacket?.state == PACK_STATE_PUSHING) {
            if (packet.asrPacket?.state == PACK_STATE_COMPLETED &&
                    packet.ttsPacket?.state == PACK_STATE_COMPLETED) {
                return true
            }
        }
        return false
    }


    /**
     * 合并下载包
     * @param srcPacket Packet
     * @param dstPacket Packet
     */
    private fun mergePacket(srcPacket: Packet, dstPacket: Packet) {
        // Copies the download and server fields from the old part; the target keeps its own id,
        // filePath, provider and appVersion.
        dstPacket.state = srcPacket.state
        dstPacket.readBytes = srcPacket.readBytes
        dstPacket.totalBytes = srcPacket.totalBytes
        dstPacket.url = srcPacket.url
        dstPacket.md5 = srcPacket.md5
        dstPacket.packVersion = srcPacket.packVersion
        dstPacket.packageSize = srcPacket.packageSize
    }

    /**
     * 合并已有的下载记录
     * @param localPacket LocalPacket
     * @return LocalPacket
     */
    private fun mergeLocalPacket(localPacket: LocalPacket): LocalPacket {
        // The earlier group is looked up in the current mPackets, so this only merges when a list
        // is already loaded.
        val history = getLocalPacket(localPacket.langId)
        if (history != null) {
            val hAsr = history.asrPacket
            val lAsr = localPacket.asrPacket
            if (hAsr != null && lAsr != null) {
                mergePacket(hAsr, lAsr)
            }
            val hTts = history.ttsPacket
            val lTts = localPacket.ttsPacket
            if (hTts != null && lTts != null) {
                mergePacket(hTts, lTts)
            }
            val hMt = history.mtPacket
            val lMt = localPacket.mtPacket
            if (hMt != null && lMt != null) {
                mergePacket(hMt, lMt)
            }
        }
        return localPacket
    }

    /**
     * Part states come from the disk checks, and the group's progress and state are computed
     * before the merge, so they reflect those checks rather than the merged part states until the
     * next recompute.
     */
    private fun getLocalPacket(language: Language): LocalPacket {
        var asr = getPacket(ENGINE_TYPE_ASR, language)
        var tts = getPacket(ENGINE_TYPE_TTS, language)
        var mt = getPacket(ENGINE_TYPE_MT, language)
        asr.state = getPacketState(asr)
        tts.state = getPacketState(tts)
        mt.state = getPacketState(mt)

        var localPacket = LocalPacket(language.id,
                PACK_STATE_UPDATEABLE, 0, asr, tts, mt)
        //刷新本地包
        refreshLocalPacket(localPacket)
        //合并下载记录
        localPacket = mergeLocalPacket(localPacket)
        Logger.i("getLocalPacket: $localPacket ")
        return localPacket
    }

    /**
     * Reuses the stored row with appVersion refreshed from LocalHelper; otherwise it creates a new
     * part, inserts it and takes its id from the insert.
     */
    private fun getPacket(type: Int, language: Language): Packet {
        var packet: Packet? = mDatabase.query(language.id, type)
        if (packet == null) {
            packet = initPacket(type, language)
            val id = mDatabase.insert(packet)
            packet.id = id
        } else {
            packet.appVersion = LocalHelper.getAPPVersion(context, type, packet.provider)
        }
        return packet

    }

    /**
     * Any type other than ASR or TTS takes the translate provider.
     */
    private fun initPacket(type: Int, language: Language): Packet {
        val packet = Packet()
        packet.type = type
        packet.langId = language.id
        packet.provider = when (type) {
            ENGINE_TYPE_ASR -> language.recognition.provider
            ENGINE_TYPE_TTS -> language.synthesis.provider
            else -> language.translate.provider
        }
        packet.appVersion = LocalHelper.getAPPVersion(context, type, packet.provider)
        packet.packVersion = "1.0.0"
        packet.state = PACK_STATE_UPDATEABLE
        packet.totalBytes = 0
        packet.readBytes = 0
        //filePath
        //[cachePath]/type_langId
        packet.filePath = "${LocalHelper.getCachePathBy(type, packet.provider)}/${type}_${language.id}"
        return packet
    }

}

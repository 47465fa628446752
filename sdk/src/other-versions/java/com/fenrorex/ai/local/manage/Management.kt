/*
 * Routes offline-model operations for a Packet to the IManagement registered for its type and
 * provider, held in three ordered maps filled once in init. The public calls resolve that handler
 * first and fall back to false or null when none is registered, so an unknown provider never fails
 * with an exception. getPacket builds the Packet that PackageManager downloads: it reuses the
 * stored row from PackageManager's database while its provider still matches the language,
 * otherwise makes a fresh one, then recomputes app version, cache path and state. getPacketState
 * gives 4 when the handler reports the model complete, 3 when the downloaded file's MD5 matches
 * the packet, and 0 otherwise.
 */
package com.fenrorex.ai.local.manage

import android.content.Context
import android.text.TextUtils
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.utils.MD5
import java.io.File

/**
 * 本地模型管理
 */
internal object Management {

    /**
     * One map per packet type, matching the type codes in getManagement; a provider missing from
     * its map makes every lookup log a warning and return null.
     */
    private val mASRManagement : MutableMap<Int, IManagement>
    private val mTTSManagement: MutableMap<Int, IManagement>
    private val mNMTManagement: MutableMap<Int, IManagement>

    init {
        mASRManagement = LinkedHashMap()
        mTTSManagement = LinkedHashMap()
        mNMTManagement = LinkedHashMap()

        // key 为服务提供方编号
        mASRManagement[25] = YDASRManagement()
        mASRManagement[21] = GGASRManagement()
        mASRManagement[29] = THASRManagement()

        mTTSManagement[21] = GGTTSManagement()

        mNMTManagement[22] = MSNMTManagement()
    }

    private fun getManagement(packet: Packet) : IManagement? {
        return getManagement(packet.type, packet.provider)
    }

    /**
     * An unsupported type logs twice, once for the type and once for the null handler, and returns
     * null.
     */
    private fun getManagement(type : Int, provider : Int) : IManagement? {
        var management : IManagement? = null
        // 0: 识别, 1: 合成, 2: 翻译
        when(type) {
            0 -> {
                management = mASRManagement[provider]
            }
            1 -> {
                management = mTTSManagement[provider]
            }
            2 -> {
                management = mNMTManagement[provider]
            }
            else -> {
                Logger.w("not support type : $type")
            }
        }
        if (management == null) {
            Logger.w("local management is null")
        }
        return management
    }

    /**
     * Scans the installed packages for an exact name match and returns its versionName; a null or
     * empty name, or no installed match, yields "V1.0.0".
     */
    private fun getVersion(context : Context, packageName: String?) : String {
        if (!TextUtils.isEmpty(packageName)) {
            val pManager = context.packageManager
            val list = pManager.getInstalledPackages(0)
            if (list != null && list.isNotEmpty()) {
                for (info in list) {
                    if (info.packageName == packageName) {
                        return info.versionName
                    }
                }
            }
        }
        return "V1.0.0"
    }

    fun hasLocalModel(packet: Packet): Boolean {
        val management = getManagement(packet)
        // A null handler gives false, so an unregistered provider never counts as having a local
        // model.
        return management?.isCompleted(packet.langId) ?: false
    }

    fun getCachePath(packet: Packet) : String? {
        val management = getManagement(packet)
        return management?.getCachePath()
    }

    fun getCachePath(packet: Packet, langId : Int) : String? {
        val management = getManagement(packet)
        return getCachePath(management, langId)
    }
    /**
     * Appends the language id as a sub-directory, e.g. base "cache" with langId 7 gives "cache/7";
     * a null or empty base is returned unchanged, so callers must handle null.
     */
    private fun getCachePath(manage : IManagement?, langId: Int) : String? {
        var path = manage?.getCachePath()
        if(path != null && path.isNotEmpty()) {
            path += "/$langId"
        }
        return path
    }

    /**
     * Each present sub-packet is deleted through its own handler and set to state 0 even when no
     * handler is found; nothing is written to the database here.
     */
    fun delete(localPacket: LocalPacket) {
        localPacket.asrPacket?.let {
            val management = getManagement(it)
            management?.delete(it.langId)
            it.state = 0
        }
        localPacket.ttsPacket?.let {
            val management = getManagement(it)
            management?.delete(it.langId)
            it.state = 0
        }
        localPacket.mtPacket?.let {
            val management = getManagement(it)
            management?.delete(it.langId)
            it.state = 0
        }
    }

    fun pushToLocal(packet: Packet, filePath : String) : Boolean {
        val management = getManagement(packet)
        return management?.pushToModel(filePath) ?: false
    }

    fun getPacket(context : Context, type : Int, language : Language) : Packet {
        // Types 0 and 1 take the recognition and synthesis provider; every other type, not only 2,
        // takes the translate provider.
        val provider = when(type) {
            0 -> language.recognition.provider
            1 -> language.synthesis.provider
            else -> language.translate.provider
        }
        val db = PackageManager.build(context).database
        var packet = db?.query(language.id, type)
        // A stored row is kept only while its provider equals the language's current one; after a
        // provider change the packet restarts with zero bytes and version "1.0.0".
        if (packet?.provider == null || packet.provider != provider) {
            packet = Packet().apply {
                this.type = type
                langId = language.id
                this.provider = provider
                readBytes = 0
                totalBytes = 0
                packVersion = "1.0.0"
            }
        }
        val management = getManagement(type, packet.provider)
        // App version, file path and state are recomputed on every call, even for a stored row.
        packet.appVersion = getVersion(context, management?.getPackageName())
        packet.filePath = getCachePath(management, packet.langId)
        packet.state = getPacketState(packet)

        // Only a packet without an id is inserted; a stored row keeps its recomputed fields in
        // memory until PackageManager saves it.
        if (packet.id == null) {
            packet.id = db?.insertOrUpdate(packet)
        }
        return packet
    }

    /**
     * The handler check comes first, so an installed model reads 4 even when its archive was
     * deleted after the push.
     */
    private fun getPacketState(packet: Packet) : Int {
        // 如果已经下载完成就直接返回完成
        if (hasLocalModel(packet)) {
            return 4
        } else {
            // 如果没有下载在检查md5值
            if (packet.filePath.isNullOrEmpty() || packet.md5.isNullOrEmpty()) {
                return 0
            }
            // filePath was checked non-empty just above; the MD5 reads the whole file on the
            // calling thread.
            val file = File(packet.filePath!!)
            if (file.exists()) {
                val md5 = MD5.md5(file)
                if (packet.md5 == md5) {
                    return 3
                }
            }
        }
        return 0
    }
}

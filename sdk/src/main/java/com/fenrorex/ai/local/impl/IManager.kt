/*
 * Lists, downloads, pauses and deletes local packets by language id and checks for updates. A
 * callback is registered through setCallback, and destroy ends use.
 */
package com.fenrorex.ai.local.impl

import com.fenrorex.ai.local.entity.LocalPacket

interface IManager {

    fun setCallback(callback: ICallback)

    fun getPacketList(): List<LocalPacket>?

    fun startDownload(packet: LocalPacket)

    fun pauseDownload(packet: LocalPacket)

    fun checkUpdate(): Boolean

    fun deletePacket(langId: Int): Boolean

    fun destroy()
}

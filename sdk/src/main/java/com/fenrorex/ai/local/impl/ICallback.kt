/*
 * Receives packet list refreshes, state updates and errors, where the error may carry no packet.
 */
package com.fenrorex.ai.local.impl

import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet

interface ICallback {
    fun onRefresh(packets: List<LocalPacket>?)

    fun onUpdate(state:Int)

    fun onError(packet: Packet?, state:Int)
}

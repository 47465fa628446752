/*
 * Groups a language id with its state, progress and its asrPacket, ttsPacket and mtPacket.
 */
package com.fenrorex.ai.local.entity

data class LocalPacket(
        var langId: Int = -1, var state: Int = -1, var progress: Int = 0,
        var asrPacket: Packet? = null,
        var ttsPacket: Packet? = null,
        var mtPacket: Packet? = null
)

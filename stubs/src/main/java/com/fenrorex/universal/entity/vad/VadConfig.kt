// Stand-in for the maker's com.fenrorex.universal.entity.vad.VadConfig; null fields take the caller's defaults.
package com.fenrorex.universal.entity.vad

class VadConfig(
    var isEnabled: Boolean = false,
    var vadWay: Int? = null,
    var vadEos: Int? = null,
    var muteDb: Int? = null
)

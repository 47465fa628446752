package com.fenrorex.ai.websocket

object WSConstant {

    /**
     * Recog state
     * */
    const val START_RECOGNIZE = "0"
    const val STOP_RECOGNIZE = "1"

    /**
     * WebSocket commands
     * */
    const val COMMAND_CONFIG = 0x1B // 27
    const val COMMAND_AUDIO = 0x1A // 26

    //-----------------------------ERROR-------------------------------//

    /**
     * The request is invalid due to invalid params.
     * */
    const val ERROR_INVALID_PARAMS = 9052

    /**
     * completed
     * */
    const val COMPLETED = "1"


    /**
     * boolean
     * */
    const val TRUE = 1
    const val FALSE = 0
}

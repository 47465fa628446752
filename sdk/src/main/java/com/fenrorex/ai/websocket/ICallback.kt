/*
 * Declares the callbacks that report a speech-recognition session: interim text, volume, errors,
 * completion, final results, configuration replies and connection changes.
 */
package com.fenrorex.ai.websocket

import com.fenrorex.ai.websocket.entity.AudioResponse
import com.fenrorex.universal.speech.RecognitionResult

/**
 * 语音识别回调
 */
interface ICallback {
    fun onInterimResults(session: Int, langId: Int, text: String?)
    fun onError(session: Int, code: Int)
    fun onFinished(session: Int)
    fun onVolume(session: Int, volume: Int)
    fun onResult(result: RecognitionResult)
    fun onReplyConfig(content: AudioResponse)
    fun onDisconnected()
    fun onConnected()
}

/*
 * Keeps one process-wide WebSocket connection for cloud recognition and exchanges Gson-serialized
 * packets over it. build creates the instance, which connects on the recognition thread at once
 * and again 500 ms after the network reports a connection. A recognition runs as startRecognize,
 * then putAudio calls, then stopRecognize. Each call's packet is sent on the recognition thread,
 * but only while its session id is still in vector. Replies pass through onMessage to handlerReply
 * and reach the caller through iCallback as interim results, final results, errors and finished
 * events.
 */
package com.fenrorex.ai.websocket

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.fenrorex.ai.websocket.entity.AudioConfig
import com.fenrorex.ai.websocket.entity.AudioResponse
import com.fenrorex.ai.websocket.entity.AudioStream
import com.fenrorex.ai.websocket.entity.Config
import com.fenrorex.ai.websocket.entity.Content
import com.fenrorex.ai.websocket.entity.Packet
import com.fenrorex.ai.websocket.entity.ReplyContent
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.thread.TimeoutManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.MD5
import com.google.gson.reflect.TypeToken
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.net.URI
import java.util.Base64
import java.util.Vector
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

@Suppress("MemberVisibilityCanBePrivate")
class WSChannel private constructor(context: Context) {

    private val TAG = javaClass.name
    /**
     * A character class of ASCII and full-width punctuation plus the space; handlerReply tests a
     * final text's last character against it.
     */
    private val PUNC_REGEX = "[!:;,.?！……；：。， 、？]"
    private var mClient: WebSocketClient? = null
    private var sessionId = 0

    private var mLangId = 0

    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private var STATE_CONNECTED = 0
    /**
     * connect moves DISCONNECTED to CONNECTING by compareAndSet, so only one of several concurrent
     * calls opens a client. onOpen sets CONNECTED, and onClose, a missing address or a failure
     * sets DISCONNECTED again.
     */
    private val mState = AtomicInteger(STATE_DISCONNECTED)

    private val allotClient = AllotClient()

    private var audioConfig: AudioConfig? = null
    /**
     * The code of the most recent reply to either command; sendMessage checks it before each send.
     */
    private var errorCode = -1

    private var recogMode = -1

    private var mConfig: Config? = null

    /**
     * True from startRecognize until stopRecognize. It picks ',' or '.' for final text, decides
     * whether a close is reported, and gates putAudio.
     */
    private var isRecognizing = false
    private var isConfig = false

    private var contextRef = WeakReference<Context>(context)

    /**
     * Live session ids: added by startRecognize, removed on completion or timeout, and cleared on
     * close. Messages for an id not here are neither sent nor delivered.
     */
    private val vector = Vector<Int>()

    companion object {
        private var mInstance: WSChannel? = null

        fun get() = mInstance

        // Creates the instance under the class lock, checking again inside it. A later build's
        // context is used only when the held one has been collected, so getLanguage keeps a
        // context to look languages up with.
        fun build(context: Context) = mInstance ?: synchronized(WSChannel::class.java) {
            mInstance ?: WSChannel(context).also {
                mInstance = it
            }
        }.also {
            if (mInstance?.contextRef?.get() == null) {
                mInstance?.contextRef = WeakReference<Context>(context)
            }
        }
    }

    var iCallback : ICallback? = null

    /**
     * A timeout armed for a session reports 5015 and drops the id, so any late reply for it is
     * logged as expired.
     */
    private val timeoutManager = TimeoutManager(object : TimeoutManager.ICallback<Int> {
        override fun onTimeout(session: Int) {
            Logger.i("websocket timeout : $session")
            iCallback?.onError(session, 5015)
            vector.remove(session)
        }

    })

    inner class MyWebsocketClient(url : URI): WebSocketClient(url) {
        override fun onOpen(handshakedata : ServerHandshake?) {
            mState.set(STATE_CONNECTED)
            iCallback?.onConnected()
            Logger.i("onOpen "+handshakedata?.httpStatus+", "+handshakedata?.httpStatusMessage)
        }

        override fun onClose(code: Int, reason: String?,remote : Boolean) {
            mState.set(STATE_DISCONNECTED)
            iCallback?.onDisconnected()
            Logger.i("onClose $code, $reason, $reason")
            // Only a recognition between startRecognize and stopRecognize gets 1007 from a close.
            // Stopped sessions that are still awaiting replies are cleared without an error.
            if (isRecognizing) {
                iCallback?.onError(sessionId, 1007)
            }
            vector.removeAllElements()
        }

        override fun onMessage(message: String?) {
            message?.let {
                try {
                    // The reply is decoded in two steps: the packet's body.content is itself a
                    // JSON string, which is decoded into AudioResponse. Any failure is printed and
                    // the message dropped.
                    val reply : Packet<ReplyContent<String>> = GsonFactory.gson.fromJson(message ,genericType<Packet<ReplyContent<String>>>())
                    val content =  reply.body.content
                    val response = GsonFactory.gson.fromJson(content,AudioResponse::class.java)
                    errorCode = response.code
                    // The cmd byte is widened to Int to match the command constants; other
                    // commands are ignored after errorCode is updated.
                    when(reply.cmd.toInt()) {
                        WSConstant.COMMAND_AUDIO -> handlerReply(response)
                        WSConstant.COMMAND_CONFIG -> iCallback?.onReplyConfig(response)
                    }
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onError(ex: Exception?) {
            Logger.i("onError : $ex")
            // A socket error is reported against the current sessionId, whichever session was in
            // flight.
            iCallback?.onError(sessionId, 1007)
        }
    }

    /**
     * Auto retry task
     * */
    internal val handler = Handler()

    init {
        // Connecting starts as soon as the instance is built, off the calling thread.
        getThread().execute {
            connect()
        }
        // 注册网络回调
        Network.register(TAG, object : Network.ICallback {
            override fun onNetworkTransform(connected: Boolean, type: Int) {
                if (connected) {
                    // Each regained connection schedules a connect after 500 ms; connect does
                    // nothing unless the state is disconnected, so repeated events do not open a
                    // second client.
                    handler.postDelayed({ getThread().execute { connect() } }, 500)
                }
            }
        })
    }

    /**
     * The anonymous TypeToken subclass keeps the full generic type, so Gson can decode the nested
     * ReplyContent<String> at runtime.
     */
    private inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type

    private fun getServiceUrl(): String? {
        // The first address wins. A null result gives null, while an empty list throws in get(0),
        // which connect's catch turns back into the disconnected state.
        return allotClient.getServerAddress("https://stt-api.example/websocket")?.get(0)
    }

    internal fun connect() {
        Logger.i("start connect, $mState")
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            try {
                val url = getServiceUrl()
                Logger.i("connect $url")
                if (url != null && url.isNotEmpty()) {
                    mClient = MyWebsocketClient(URI("wss://$url"))
                    mClient?.connect()
                } else {
                    // Resetting the state lets a later network event or send try connect again.
                    mState.set(STATE_DISCONNECTED)
                    Logger.w("websocket, get service url is null")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                mState.set(STATE_DISCONNECTED)
            }
        }
    }

    fun disconnect() {
        mClient?.close()
        timeoutManager.destroy()
    }

    fun startRecognize(params: Config) {
        isRecognizing = true
        sessionId = params.sessionId
        recogMode = params.recogMode
        mLangId = params.language.id
        mConfig = params
        // The id must be in vector before putConfig runs, because sendMessage drops messages whose
        // session is not listed.
        vector.add(sessionId)

        audioConfig = AudioConfig().apply {
            lang = mLangId.toString()
            state = WSConstant.START_RECOGNIZE
            messageId = sessionId
            // sign is computed after lang is set, so the digest covers this session's language.
            sign = MD5.md5(appKey + encoding + lang + salt + securityKey)
        }
        putConfig(params, audioConfig!!)
        isConfig = true
    }

    fun stopRecognize() {
        if (isRecognizing) {
            isRecognizing = false
            // The 6000 ms timeout starts at stop. A final reply or a completed reply cancels it,
            // and otherwise it reports the session as failed.
            timeoutManager.addTask(sessionId, 6 * 1000)
            val config = AudioConfig().apply {
                lang = mLangId.toString()
                state = WSConstant.STOP_RECOGNIZE
                messageId = sessionId
                sign = MD5.md5(appKey + encoding + lang + salt + securityKey)
            }
            putConfig(mConfig, config)
        }
    }

    private fun isContain(sessionId: Int) = vector.contains(sessionId)

    private fun reset(config: Config?) {
        config ?: return
        // Resends the start config at most once per 1000 ms of uptime, and only while recognizing.
        // For example, two invalid-parameter replies 400 ms apart cause one restart, not two.
        if (isRecognizing && SystemClock.uptimeMillis() - lastReset >= 1000) {
            lastReset = SystemClock.uptimeMillis()
            startRecognize(config)
        }
    }

    private var lastReset = 0L
    private fun sendMessage(config: Config?, message: String): Int {
        // The send happens on the recognition thread, so the returned 0 only means the message was
        // queued.
        getThread().execute {
            config?.sessionId?.run {
                if (isContain(this)) {
                    // With no open client, this message is dropped and a connect is attempted
                    // instead.
                    if (mClient == null || mClient?.isOpen == false) {
                        connect()
                        return@run
                    }
                    // When the last reply carried ERROR_INVALID_PARAMS, the session's config is
                    // sent again before this message.
                    if (errorCode == WSConstant.ERROR_INVALID_PARAMS) {
                        reset(config)
                    }
                    mClient?.send(message)
                }
            }
        }
        return 0
    }

    private fun putConfig(params: Config?, config: AudioConfig): Int {
        val body = Content<AudioConfig>().apply {
            body = config
        }
        val packet : Packet<Content<AudioConfig>> = Packet<Content<AudioConfig>>().apply {
            cmd = WSConstant.COMMAND_CONFIG.toByte()
            flags = 0x0010
            this.body = body
            // The packet's session id is the config's messageId, which startRecognize and
            // stopRecognize set to the session id.
            this.sessionId = config.messageId
        }
        val json = GsonFactory.gson.toJson(packet)
        return sendMessage(params, json)
    }

    fun putAudio(audio: ByteArray): Int {
        // After stopRecognize, audio is refused with 5004 and nothing is queued.
        return if (isRecognizing) {
            val packet : Packet<AudioStream> = Packet<AudioStream>().apply {
                cmd = WSConstant.COMMAND_AUDIO.toByte()
                flags = 0x0010
                this.sessionId = this@WSChannel.sessionId
                this.body = AudioStream().apply {
                    // Raw bytes are Base64 encoded, so the example's 9600-byte clip becomes 9600 /
                    // 3 × 4 = 12800 characters.
                    audiobuffer = Base64.getEncoder().encodeToString(audio)
                }
            }
            val json = GsonFactory.gson.toJson(packet)
            return sendMessage(mConfig, json)
        } else {
            5004
        }
    }

    private fun handlerError(response: AudioResponse) {
        /**
         * Filter 10118 error code
         * */
        if (response.code != 0) {
            // A 10118 code is only logged; any other nonzero code goes to iCallback.onError under
            // the reply's messageId.
            if (response.code != 10118) {
                iCallback?.onError(response.messageId, response.code)
            }
            Logger.d("web recognize error : ${response.code}, response : ${response.msg}")
        }
    }

    private fun handlerReply(response: AudioResponse) {
        handlerError(response) // response error
        // A language field that is not a number falls back to id 0.
        val langId =  try {
            response.lang.toInt()
        } catch (e : Exception){
            e.printStackTrace()
            0
        }

        val sessionId = response.messageId
        if (isContain(sessionId)) {
            Logger.i("web cloud recognize result : ${response.transcript}")
            var text = response.transcript ?: ""
            // Each reply that is not yet completed is sent as an interim result. When isFinal is
            // 1, the same text is also sent as a final RecognitionResult.
            if (WSConstant.COMPLETED != response.completed) {
                iCallback?.onInterimResults(response.messageId, langId, text)
                if (response.isFinal == 1) {
                    // The timeout exists only after stopRecognize, so it is cancelled only then.
                    if (!isRecognizing) timeoutManager.cancel(response.messageId)
                    // Final text gets closing punctuation. For example, "hello" becomes "hello,"
                    // while recognizing and "hello." after stop, while "hello?" and empty text
                    // stay as they are.
                    if (text.isNotEmpty() && text.substring(text.length - 1, text.length).matches(
                            Regex(PUNC_REGEX)).not()) {
                        text += if (isRecognizing) "," else "."
                    }
                    iCallback?.onResult(RecognitionResult(getLanguage(langId), text,
                        response.messageId, WSConstant.TRUE == recogMode, true))
                }
            } else {
                // A completed reply ends the session only after stopRecognize. Dropping its id
                // makes any later reply for it expired.
                if (!isRecognizing) {
                    vector.remove(sessionId)
                    timeoutManager.cancel(response.messageId)
                    iCallback?.onFinished(response.messageId)
                }
            }
        } else {
            Logger.i("web cloud, expired response $sessionId")
        }
    }

    /**
     * Uses the running config's language when its id matches the reply. Otherwise it looks the id
     * up through ConfigUtils, or returns an empty Language when the context is gone. A null lookup
     * throws, which onMessage's catch turns into a dropped result.
     */
    private fun getLanguage(langId: Int) = if (mConfig != null && mConfig?.language != null &&
        mConfig?.language?.id == langId) {
        mConfig?.language!!
    } else {
        contextRef.get()?.let { ConfigUtils.getLanguage(it, langId)!! } ?: Language()
    }

    /**
     * Connecting and every send share the recognition executor from ExecutorManager.
     */
    private fun getThread(): ThreadPoolExecutor = ExecutorManager.build().recognitionThread
}

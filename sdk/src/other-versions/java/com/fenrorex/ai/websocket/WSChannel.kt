/*
 * Streams speech to a recognition server over a WebSocket and turns the replies into callbacks. A
 * caller builds the shared instance, sets iCallback, calls startRecognize, feeds putAudio and ends
 * with stopRecognize. Each send is a Gson-serialized Packet: config packets (cmd 27) around a
 * recognition and Base64 audio packets (cmd 26) in between. Connects and sends run as tasks on the
 * shared recognition executor, while the socket's callback thread and the timeout Timer use the
 * same mState, isRecognizing and sessionId. In stream mode an optional VAD gates audio and
 * restarts recognition between utterances, and a closed socket is reopened while recognizing.
 */
package com.fenrorex.ai.websocket

import android.content.Context
import android.os.Handler
import android.os.Looper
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
import com.fenrorex.universal.entity.vad.VadConfig
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.MD5
import com.fenrorex.universal.utils.Utils
import com.fenrorex.universal.vad.IVADCallback
import com.fenrorex.universal.vad.RecordVAD
import com.google.gson.reflect.TypeToken

import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.net.URI
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

class WSChannel(context : Context) {

    companion object {
        private var mInstance : WSChannel? = null
        fun get() : WSChannel? { return mInstance }

        /**
         * Creates the instance once under a class lock; later calls reuse it and swap in the given
         * context only when the held one was collected. get() returns null until build has run.
         */
        fun build(context: Context) : WSChannel {
            if (mInstance == null) {
                synchronized(WSChannel::class.java) {
                    if (mInstance == null) {
                        mInstance = WSChannel(context)
                    }
                }
            }
            if (mInstance?.contextRef?.get() == null) {
                mInstance?.contextRef = WeakReference(context)
            }
            return mInstance!!
        }
    }

    private val TAG = WSChannel::class.java.name
    private val PUNC_REGEX = "[!:;,.?！……；：。， 、？]"
    private val STATE_DISCONNECTED : Int = 2
    private val STATE_CONNECTING : Int = 1
    private var STATE_CONNECTED : Int = 0

    private var mClient : WebSocketClient? = null
    /**
     * wsconnect moves it from disconnected to connecting with compareAndSet, onOpen moves it to
     * connected, and onClose or disconnect set it back to disconnected.
     */
    private val mState : AtomicInteger = AtomicInteger(STATE_DISCONNECTED)
    /**
     * Set by startRecognize and cleared only by stopRecognize. While it is false, writeAudio
     * returns 5004, waitConnected stops waiting and a closed stream socket is not reopened.
     */
    var isRecognizing : Boolean = false
        private set
    private val allotClient : AllotClient  = AllotClient()
    private var sessionId : Int = 0
    /**
     * Code of the last reply, -1 before any; while it is 9052, each send on an open socket first
     * tries a reset.
     */
    private var errorCode : Int = -1
    private var recogMode : Int = -1
    private var isConfig : Boolean = false
    private var mLangId : Int = 0
    private var mConfig : Config? = null
    private var audioConfig : AudioConfig? = null
    private var lastReset : Long = 0

    private var contextRef: WeakReference<Context>
    private var handler: Handler

    var iCallback : ICallback? = null

    private var vad: RecordVAD? = null
    private var isVadEnabled = false
    private var vadConfig: VadConfig? = null
    private var mTimer: Timer? = null

    init {
        contextRef = WeakReference(context)
        handler = Handler(Looper.myLooper())
    }

    /**
     * Only stream mode (recogMode 1) with a vadConfig touches the detector. Missing settings fall
     * back to vadEos 1800, vadWay 1 and muteDb 15. When VAD is disabled, isVadEnabled turns false
     * and putAudio bypasses any detector built earlier.
     */
    private fun initVad(config: Config) {
        if (config.recogMode == 1) { // stream
            vadConfig = config.vadConfig
            if (vadConfig != null) {
                isVadEnabled = vadConfig?.isEnabled?:false
                if (isVadEnabled) {
                    vad = RecordVAD.create().vadEos(vadConfig?.vadEos?:1800).sampleRate(16000).interval(100)
                            .detectWay(vadConfig?.vadWay?:1).muteDb(vadConfig?.muteDb?:15)
                            .callback(object : IVADCallback {
                                override fun onBosTimeout() {}
                                override fun onBeginSpeak() {}
                                override fun onEndSpeak() {}

                                override fun onLongMute() {
                                    Logger.w("ws on long mute")
                                    iCallback?.onError(sessionId, 10119)
                                }

                                override fun onEosTimeout() {
                                    Logger.w("ws on eos timeout")
                                    // Sends the end config right away instead of queuing it.
                                    // Unlike stopRecognize, it neither clears isRecognizing nor
                                    // starts the reply timeout.
                                    stop(false)
                                }
                            }).build()
                }

                Logger.i("vad config, enable: ${vadConfig?.isEnabled}, way : ${vadConfig?.vadWay}, mute db : ${vadConfig?.muteDb}, " +
                        "vadeos : ${vadConfig?.vadEos}")
            }
        }
    }

    /**
     * Gives the server 6 s after a stop, cancelling any pending timer first. handlerReply cancels
     * the timer on a final transcript or on the completed reply; otherwise the Timer's thread
     * reports 5015 and closes the socket.
     */
    private fun startTimeout() {
        stopTimeout()
        mTimer = Timer()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                Logger.i("websocket timeout : ${sessionId}")
                iCallback?.onError(sessionId, 5015)
                disconnect()
            }
        }, 6000)
    }

    private fun stopTimeout() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * A TypeToken subclass keeps the type argument, so Gson parses the body as ReplyContent.
     */
    private inline fun <reified T : Any> genericType(): Type = object: TypeToken<T>(){}.type

    private fun getServiceUrl(): String? {
        var address = allotClient.getServerAddress("https://stt-api.example/websocket")
        if (address != null && address.isNotEmpty()) {
            return address[0]
        }
        return null
    }

    /**
     * Only the task that moves mState from disconnected to connecting opens a socket. connect()
     * returns before the handshake, so onOpen or onClose settles the state later. A missing
     * address or an exception resets the state for the next attempt.
     */
    private fun wsconnect() {
        getThread().execute {
            Logger.i("start connect, ${mState}")
            if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
                try {
                    val url = getServiceUrl()
                    Logger.i("connect ${url}")
                    if (url != null && url.isNotEmpty()) {
                        var serverUri = URI("wss://${url}")
                        mClient = MyWebsocketClient(serverUri)
                        mClient?.connect()
                    } else {
                        mState.set(STATE_DISCONNECTED)
                        Logger.w("websocket, get service url is null")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    mState.set(STATE_DISCONNECTED)
                }
            }
            // Every task waits, whether or not it started the connect: up to 3 s, at most 300
            // polls of 10 ms, ending once the handshake settles or recognition stops.
            waitConnected(3 * 1000)
        }
    }

    private fun waitConnected(timeMS: Long) {
        val sleep = 10L
        var count = timeMS / sleep
        while(mState.get() == STATE_CONNECTING && isRecognizing && count-- > 0) {
            sleep(sleep)
        }
    }

    private fun sleep(timeMS: Long) {
        try {
            Thread.sleep(timeMS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroy() {
        stopRecognize()
        disconnect()
        stopTimeout()
    }

    private fun disconnect() {
        // Set before closing so that a wsconnect can open a new socket without waiting for
        // onClose.
        mState.set(STATE_DISCONNECTED)
        mClient?.close()
        Logger.i("disconnect")
    }

    /**
     * isRecognizing must be true before the connect task runs so that waitConnected waits, and the
     * start config is queued behind that task. reset calls this again to reconnect.
     */
    fun startRecognize(params: Config) {
        isRecognizing = true
        wsconnect()
        initVad(params)
        recognize(params, true)
    }

    /**
     * Records session, mode, language and config for later packets, then sends a start config
     * (state "0") with the session as messageId. lang is the language id in decimal; for example,
     * id 3 gives "3".
     */
    private fun recognize(params: Config, asynch: Boolean) {
        sessionId = params.sessionId
        recogMode = params.recogMode
        val language = params.language
        mLangId = language.id
        mConfig = params
        val config = AudioConfig().apply {
            lang = "${mLangId}"
            state = "0"
            messageId = sessionId
            sign = MD5.md5(appKey+encoding+lang+salt+securityKey)
        }
        audioConfig = config

        putConfig(params, config, asynch)
        isConfig = true
    }

    private fun stop(asynch: Boolean) {
        val config = AudioConfig().apply {
            lang = "${mLangId}"
            state = "1"
            messageId = sessionId
            sign = MD5.md5(appKey+encoding+lang+salt+securityKey)
        }
        putConfig(mConfig, config, asynch)
    }

    /**
     * Acts only while recognizing, so a second call does nothing. The flag is cleared first so
     * that writeAudio refuses further audio, and the timer bounds the wait for the server.
     */
    fun stopRecognize() {
        if (isRecognizing) {
            isRecognizing = false
            startTimeout()
            stop(true)
        }
    }

    fun restart(config: Config?, asynch: Boolean) {
        if (config != null && isRecognizing) {
            Logger.i("ws restart recognize")
            recognize(config, asynch)
        }
    }

    /**
     * Restarts through startRecognize at most once per 1000 ms of uptime. For example, after a
     * reset at 5000 ms, calls before 6000 ms are dropped.
     */
    private fun reset(config: Config?) {
        if (config != null && this.isRecognizing) {
            if (SystemClock.uptimeMillis() - lastReset >= 1000) {
                lastReset = SystemClock.uptimeMillis()
                startRecognize(config)
            }
        }
    }

    private fun sendMessageAsynch(config: Config?, message: String) {
        getThread().execute {
            sendMessage(config, message)
        }
    }

    /**
     * Returns 0 in every case; a null config only logs the message.
     */
    private fun sendMessage(config: Config?, message: String): Int {
        var session = config?.sessionId
        if (session != null) {
            if (mClient?.isOpen != true) {
                Logger.w("websocket, did not open, restart recognize")

                // Drops every pending task on the executor, queued audio included.
                getThread().queue.clear()
                mConfig?.let {
                    if (isRecognizing) {
                        // At most one restart a second, so a lookup or connect that fails at once
                        // does not requeue this send and the restart endlessly.
                        reset(it)
                    }
                }
            } else {
                // Restarts the recognition (rate-limited by reset) before sending while the last
                // reply was 9052.
                if (errorCode == 9052)
                    reset(config)
                try {
                    if (mClient?.isOpen == true) mClient?.send(message)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            Logger.i("session is null, ${message}")
        }
        return 0
    }

    /**
     * Nests the AudioConfig as the packet's body.body, with cmd 27 and the config's messageId as
     * session. Returns 0 when queued, else what sendMessage returns.
     */
    private fun putConfig(params: Config?, config: AudioConfig, asynch: Boolean): Int {
        val body = Content<AudioConfig>().apply {
            this.body = config
        }
        val request = Packet<Content<AudioConfig>>().apply {
            cmd = 27.toByte()
            flags = 16.toByte()
            this.body = body
            sessionId = config.messageId
        }
        if (asynch) {
            var content = GsonFactory.getGson().toJson(request)
            sendMessageAsynch(params, content)
            return 0
        } else {
            var content = GsonFactory.getGson().toJson(request)
            return sendMessage(params, content)
        }
    }

    /**
     * Outside stream mode, and in stream mode without a detector, each chunk is queued as it
     * comes; only the latter reports volume here.
     */
    fun putAudio(audio: ByteArray): Int {
        if (mConfig?.recogMode != 1) {
            return writeAudio(audio, true)
        } else {
            if (!isVadEnabled || vad == null) {
                val vadVolume = Utils.volumeMeasure(audio)
                iCallback?.onVolume(sessionId, vadVolume)
                return writeAudio(audio, true)
            }
            return putStreamAudio(audio)
        }
    }

    /**
     * Returns 0 once queued, and 5004 when not recognizing. On the executor, the detector rules
     * per chunk: 1 sends the chunk; 0 sends a new start config and then the audio the detector
     * kept; other values send nothing.
     */
    private fun putStreamAudio(audio: ByteArray): Int {
        return if (isRecognizing) {
            getThread().execute {
                var resp = vad?.putAudio(audio)
                if (resp == 1) { // speak
                    writeAudio(audio, false)
                } else if (resp == 0) { // interval
                    restart(mConfig, false)
                    vad?.audio?.let {
                        sendReserved(it)
                    }
                }

                if (vadConfig?.vadWay == 2) {
                    iCallback?.onVolume(sessionId, vad?.volume?:0)
                } else {
                    val vadVolume = Utils.volumeMeasure(audio)
                    iCallback?.onVolume(sessionId, vadVolume)
                }
            }
            0
        } else {
            5004
        }
    }

    /**
     * Splits the kept audio into 3200-byte packets with 10 ms pauses; for example, 7000 bytes give
     * 3200, 3200 and 600. Reusing one buffer works because writeAudio Base64-encodes it before
     * returning.
     */
    private fun sendReserved(audio: ByteArray) {
        var len = audio.size
        if (len > 0) {
            val div = 3200
            var surplusSize = len / div
            var surplusLen = len % div
            var offset = 0
            if (surplusSize > 0) {
                var buf = ByteArray(div)
                for (i in 0..(surplusSize - 1)) {
                    System.arraycopy(audio, offset, buf, 0, div)
                    offset += div
                    writeAudio(buf, false)
                    sleep(10)
                }
            }

            if (surplusLen > 0) {
                var buf = ByteArray(surplusLen)
                System.arraycopy(audio, offset, buf, 0, surplusLen)
                writeAudio(buf, false)
                sleep(10)
            }
        }
    }

    /**
     * Builds an audio packet (cmd 26) for the current session. Returns 5004 without sending when
     * not recognizing, else 0 whatever the send does.
     */
    private fun writeAudio(audio: ByteArray, asynch: Boolean) : Int {
        return if (isRecognizing) {
            val packet = Packet<AudioStream>().apply {
                cmd = 26.toByte()
                flags = 16.toByte()
                sessionId = this@WSChannel.sessionId
                val body = AudioStream().apply {
                    audiobuffer = Base64.getEncoder().encodeToString(audio)
                }
                this.body = body
            }
            if (asynch) {
                sendMessageAsynch(mConfig, GsonFactory.getGson().toJson(packet))
            } else {
                sendMessage(mConfig, GsonFactory.getGson().toJson(packet))
            }
            0
        } else {
            5004
        }
    }

    /**
     * Every nonzero code is logged. All reach onError except 10118, and 9052 reaches it only while
     * recognizing.
     */
    private fun handlerError(response: AudioResponse) {
        if (response.code != 0) {
            if (response.code != 10118
                    && (response.code != 9052 || isRecognizing)) {
                iCallback?.onError(response.messageId, response.code)
            }
            Logger.d("web recognize error : ${response.code}, response : ${response.msg}")
        }
    }

    /**
     * Errors are handled first, yet a reply with an error code still reaches onInterimResults
     * unless it is completed.
     */
    private fun handlerReply(response: AudioResponse) {
        handlerError(response)

        var text = response.transcript?:""
        var langId = 0
        try {
            langId = response.lang?.toInt()?:0
        }catch (e: Exception) {
            e.printStackTrace()
        }

        Logger.i("ws cloud recognize result : ${response.transcript}")
        if ("1" != response.completed) {
            iCallback?.onInterimResults(response.messageId, langId ,text)
            // A final transcript after a stop answers the timeout, so the timer is cancelled.
            if (response.isFinal == 1) {
                if (!isRecognizing) {
                    stopTimeout()
                }

                // Appends a comma while recognizing, or a full stop after a stop, unless the last
                // character is in PUNC_REGEX. For example, "hello" becomes "hello," mid-session,
                // while "done?" stays as it is.
                if (text.isNotEmpty()) {
                    val c = text.substring(text.length-1, text.length)

                    val puncPattern = Regex(PUNC_REGEX)
                    if (!puncPattern.containsMatchIn(c)) {
                        text += if (isRecognizing) "," else "."
                    }
                }
                var result = RecognitionResult(getLanguage(langId), text, response.messageId, recogMode == 1, true)
                iCallback?.onResult(result)
            }
        } else {
            // The completed reply matters only after a stop: it cancels the timer, closes the
            // socket and calls onFinished 60 ms later on the creating thread's looper.
            if (!isRecognizing) {
                stopTimeout()

                disconnect()
                handler.postDelayed({
                    iCallback?.onFinished(response.messageId)
                }, 60)
            }
        }
    }

    /**
     * Reuses the configured Language when the id matches. Otherwise it looks the id up with the
     * context, which must find it, or returns an empty Language once the context is gone.
     */
    private fun getLanguage(id: Int): Language {
        if (mConfig?.language?.id == id) {
            return mConfig?.language!!
        }

        contextRef?.get()?.let {
            return ConfigUtils.getLanguage(it, id)!!
        }
        return Language()
    }

    private fun isStreamRecord() : Boolean {
        return mConfig != null && 1 == mConfig?.recogMode
    }

    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    /**
     * Inner, so callbacks on the socket's own thread can update this channel's state.
     */
    inner class MyWebsocketClient(serverUri: URI) : WebSocketClient(serverUri) {

        override fun onOpen(handshakedata: ServerHandshake?) {
            mState.set(STATE_CONNECTED)
            iCallback?.onConnected()
            Logger.i("onOpen ${handshakedata?.httpStatus}, ${handshakedata?.httpStatusMessage}")
        }

        /**
         * In stream mode, a close while recognizing reconnects silently and a close after a stop
         * does nothing. Other modes call onDisconnected, plus 1007 if still recognizing.
         */
        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            mState.set(STATE_DISCONNECTED)
            Logger.i("onClose ${code}, ${reason}, ${reason}")
            if (isStreamRecord()) {
                if (isRecognizing) wsconnect()
            } else {
                iCallback?.onDisconnected()
                if (isRecognizing) {
                    iCallback?.onError(sessionId, 1007)
                }
            }
        }

        override fun onMessage(message: String?) {
            try {
                message?.let {
                    // The reply sits as a JSON string in content. Missing content, a non-string or
                    // bad JSON throws, and the catch below drops the message.
                    var response : Packet<ReplyContent>? = GsonFactory.getGson().fromJson(message, genericType<Packet<ReplyContent>>())
                    var rep = GsonFactory.getGson().fromJson(response?.body?.content as String?, AudioResponse::class.java)
                    this@WSChannel.errorCode = rep.code
                    when(response?.cmd) {
                        27.toByte() -> {
                            iCallback?.onReplyConfig(rep)
                        }

                        26.toByte() -> {
                            handlerReply(rep)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Always reports 1007. The timer is cancelled and the socket closed unless a stream
         * recognition is still running.
         */
        override fun onError(ex: Exception?) {
            Logger.i("onError : ${ex}")
            iCallback?.onError(sessionId, 1007)

            if (!isStreamRecord() || !isRecognizing) {
                stopTimeout()
                disconnect()
            }
        }
    }

}

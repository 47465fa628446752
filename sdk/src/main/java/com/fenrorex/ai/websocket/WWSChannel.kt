/*
 * Streams audio to a cloud speech-recognition service over a WebSocket and turns its JSON replies
 * into interim results, final results and a finished signal for an ICallback. startRecognize
 * registers a network listener, sets up optional VAD and queues a connect on the shared
 * recognition executor. writeAudio queues each chunk on the same executor, where it may pass
 * through the VAD and is Base64-encoded into a JSON audio packet that is sent only while the
 * socket is connected. stopRecognize arms a 6000 ms timeout and queues a stop config packet; the
 * server's completed reply, or the waitResult fallback, then disconnects and reports onFinished.
 */
package com.fenrorex.ai.websocket

import android.content.Context
import android.os.Handler
import android.os.Looper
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
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.MD5
import com.fenrorex.universal.utils.Utils
import com.fenrorex.universal.vad.IVADCallback
import com.fenrorex.universal.vad.RecordVAD
import com.google.gson.reflect.TypeToken
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

class WWSChannel(private val context: Context, private val config: Config) {

    /**
     * A final transcript whose last character is none of these gets "," appended while still
     * recognizing, or "." after stop.
     */
    private val PUNC_REGEX = "[!:;,.?！……；：。， 、？]"
    private var isNetworkValid = true
    var isRecognizing = false
        private set
    private var mClient: WebSocketClient? = null
    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 0
    /**
     * Shared by the executor thread, the socket callback thread, the network listener and timer
     * threads; wsconnect's compareAndSet lets only one caller move it from disconnected to
     * connecting.
     */
    private val mState = AtomicInteger(STATE_DISCONNECTED)
    private val allotClient = AllotClient()
    /**
     * Code of the latest reply of any command; isAllowSend resends the start config while it
     * equals ERROR_INVALID_PARAMS on a connected socket.
     */
    private var lastErrorCode = -1
    var iCallback: ICallback? = null
    /**
     * Main-looper handler, so the completed-reply path and waitResult run onFinished on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var vad: RecordVAD? = null
    private var isVadEnabled = false
    private var vadConfig: VadConfig? = null
    /**
     * Guards onFinished so it runs at most once per session; reset only by startRecognize.
     */
    private var isFinished = false
    /**
     * Taken from the config reply and passed to onFinished by waitResult.
     */
    private var messageId = -1

    /**
     * Returns the first address AllotClient gives, or null when it returns null or an empty list.
     */
    private fun getServiceUrl(): String? {
        var ret: String? = null
        val data = allotClient.getServerAddress("https://stt-api.service.example/websocket")
        val size = data?.size ?: 0
        if (size > 0) {
            ret = data?.get(0)
        }
        return ret
    }

    private fun registerNetworkListener() {
        Network.register(this.javaClass.name, object : Network.ICallback {
            override fun onNetworkTransform(validity: Boolean, type: Int) {
                isNetworkValid = validity
                if (validity && isRecognizing && isStreamRecord()) {
                    // wsconnect can block up to 3000 ms, so it runs on a new thread rather than on
                    // the listener's callback thread.
                    Thread {
                        wsconnect()
                    }.start()
                }
            }
        })
    }

    private fun unregisterNetworkListener() {
        Network.unregister(this.javaClass.name)
    }

    fun startRecognize() {
        // Flags are set before the connect is queued so wsconnect's wait loop sees isRecognizing
        // as true.
        isRecognizing = true
        isFinished = false
        registerNetworkListener()
        initVad()
        // Drops tasks still queued from an earlier session, such as old audio or a stop, before
        // the new connect.
        getThread().queue.clear()
        getThread().execute {
            wsconnect()
        }
        Logger.i("start recognize")
    }

    fun stopRecognize() {
        unregisterNetworkListener()
        if (isRecognizing) {
            // The timeout starts at once, while the stop config is queued behind audio tasks
            // already submitted, so that audio is handled before isRecognizing turns false.
            startTimeout()
            getThread().execute {
                isRecognizing = false
                putConfig(false)
                Logger.i("completed stop recognize")
            }
            Logger.i("stop recognize")
        }
    }

    fun writeAudio(audio: ByteArray) {
        getThread().execute {
            // Mode 1 runs through the VAD when one was built, or else reports the measured volume;
            // any other mode sends the raw chunk without volume.
            when (config.recogMode) {
                1 -> {
                    if (isVadEnabled && vad != null) {
                        writeVadAudio(audio)
                    } else {
                        val volume = Utils.volumeMeasure(audio)
                        iCallback?.onVolume(config.sessionId, volume)
                        onWriteAudio(audio)
                    }
                }

                else -> {
                    onWriteAudio(audio)
                }
            }
        }
    }

    fun destroy() {
        stopRecognize()
        stopTimeout()
        // Closes the socket after the 6000 ms of the cancelled timeout, without its 5015, if no
        // reply has finished the session by then; the reply that finishes it cancels this timer.
        // The task is scheduled before the timer is stored, so a reply never cancels it unscheduled.
        mTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    disconnect()
                }
            }, 6000)
        }
    }

    private fun writeVadAudio(audio: ByteArray) {
        // A result of 1 forwards this chunk; 0 sends a start config and then replays the VAD's
        // buffered audio; any other value, including null, sends nothing.
        val finish = vad?.putAudio(audio)
        if (finish == 1) {
            onWriteAudio(audio)
        } else if (finish == 0) {
            putConfig(true)
            vad?.audio?.let { sendReserved(it) }
        }

        // With vadWay 2 the VAD's own volume is reported, otherwise the volume measured from this
        // chunk.
        if (vadConfig != null && vadConfig?.vadWay == 2) {
            iCallback?.onVolume(config.sessionId, vad?.volume ?: 0)
        } else {
            val volume = Utils.volumeMeasure(audio)
            iCallback?.onVolume(config.sessionId, volume)
        }
    }

    private fun sendReserved(audio: ByteArray) {
        val total = audio.size
        if (total > 0) {
            // 16000 * 2 * 100 / 1000 = 3200 bytes; for 7000 bytes this gives 2 packets of 3200,
            // then a 600-byte remainder, each followed by a 10 ms pause.
            val package_size = 16000 * 2 * 100 / 1000
            val packages = total / package_size
            val offset = total % package_size
            var temp = 0
            if (packages > 0) {
                // One buffer is reused for every packet, since putAudio Base64-encodes it before
                // the next copy overwrites it.
                val buffer = ByteArray(package_size)
                for (index in 0 until packages) {
                    System.arraycopy(audio, temp, buffer, 0, package_size)
                    temp += package_size
                    onWriteAudio(buffer)
                    sleep(10)
                }
            }

            if (offset > 0) {
                val buffer = ByteArray(offset)
                System.arraycopy(audio, temp, buffer, 0, offset)
                onWriteAudio(buffer)
                sleep(10)
            }
        }
    }

    private fun onWriteAudio(audio: ByteArray) {
        // Otherwise waits up to 1000 ms (100 polls of 10 ms) for the state to become connected or
        // for recognition to stop.
        if (isAllowSend()) {
            putAudio(audio)
        } else {
            waitSend(1000)
        }
    }

    /**
     * Has side effects: a reconnect that can block up to 3000 ms, and a fresh start config after
     * an invalid-params reply.
     */
    private fun isAllowSend(): Boolean {
        if (isRecognizing) {
            if (mState.get() != STATE_CONNECTED) {
                wsconnect()
            }
            if (lastErrorCode == WSConstant.ERROR_INVALID_PARAMS && mState.get() == STATE_CONNECTED) {
                putConfig(true)
            }
        }
        return isRecognizing && mState.get() == STATE_CONNECTED
    }

    private fun handlerError(response: AudioResponse) {
        if (response.code != 0) {
            // Code 10118 is never reported, and invalid-params is not reported once stopped; every
            // nonzero code is still logged.
            if (response.code == 10118 || (response.code == WSConstant.ERROR_INVALID_PARAMS && !isRecognizing)) {
            } else {
                iCallback?.onError(response.messageId, response.code)
            }
            Logger.d("ws recognize error : ${response.code}, response : ${response.msg}")
        }
    }

    private fun handlerReply(response: AudioResponse) {
        handlerError(response)
        var langid = 0
        var transcript = response.transcript ?: ""
        try {
            // A missing or unparsable lang leaves langid at 0.
            langid = if (response.lang != null) Integer.parseInt(response.lang) else 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Logger.i("ws cloud recognize result : " + response)
        // Interim results go out for every reply that is not completed; a completed reply only
        // acts after stop.
        if (WSConstant.COMPLETED != response.completed) {
            transcript = this.converter(transcript)
            iCallback?.onInterimResults(response.messageId, langid, transcript)
            if (response.isFinal == 1) {
                if (!isRecognizing) {
                    stopTimeout()
                }
                if (transcript.isNotEmpty()) {
                    // Takes the last character; e.g. "hello" becomes "hello," while recognizing
                    // and "hello." after stop.
                    val lastword = transcript.substring(transcript.length - 1, transcript.length)
                    if (!Regex(PUNC_REGEX).containsMatchIn(lastword)) {
                        transcript += if (isRecognizing) "," else "."
                    }
                }
                val language = this.getLanguage(langid)
                val result = RecognitionResult(language, transcript, response.messageId, isStreamRecord(), true)
                iCallback?.onResult(result)
            }
        } else if (!isRecognizing) {
            stopTimeout()
            disconnect()
            handler.removeCallbacks(waitResult)
            // Both this path and waitResult may fire; the isFinished check makes onFinished run
            // only once per session.
            handler.postDelayed({
                if (!isFinished) {
                    isFinished = true
                    iCallback?.onFinished(response.messageId)
                }
            }, 120)
        }
    }

    private fun converter(text: String): String {
        var tr = text
        val language = config.language
        // Language id 2 gets the transcript converted to traditional Chinese.
        if (language.id == 2) {
            tr = Converter.chineseToTraditional(context, text)
        }
        return tr
    }

    /**
     * 0x1B, 0x10
     * sign  : md5签名 (appkey + encoding + lang + salt + securityKey)
     * state : 0 开始, 1 结束
     */
    private fun putConfig(start: Boolean): Int {
        // Only lang, state, messageId and langList are set here; lang is assigned before the
        // signature is computed, so it is included in it, while the other signed fields keep
        // AudioConfig's own values.
        val audioConfig = AudioConfig()
        val language = config.language
        audioConfig.lang = language.id.toString()
        audioConfig.state = if (start) WSConstant.START_RECOGNIZE else WSConstant.STOP_RECOGNIZE
        audioConfig.messageId = config.sessionId
        audioConfig.sign = MD5.md5(
            audioConfig.appKey + audioConfig.encoding + audioConfig.lang
                    + audioConfig.salt + audioConfig.securityKey
        )
        audioConfig.langList = config.langIdsToString()

        val content = Content<AudioConfig>()
        content.body = audioConfig
        val packet = Packet<Content<AudioConfig>>()
        packet.cmd = WSConstant.COMMAND_CONFIG.toByte()
        packet.flags = 16
        packet.body = content
        // Packet and body share config.sessionId, which is also passed with errors and volume.
        packet.sessionId = audioConfig.messageId

        val jsonStr = GsonFactory.getGson().toJson(packet)
        return sendMessage(jsonStr)
    }

    private fun putAudio(audio: ByteArray): Int {
        val audioStream = AudioStream()
        audioStream.audiobuffer = Base64.getEncoder().encodeToString(audio)
        val packet = Packet<AudioStream>()
        packet.cmd = WSConstant.COMMAND_AUDIO.toByte()
        packet.flags = 16
        packet.sessionId = config.sessionId
        packet.body = audioStream
        val jsonStr = GsonFactory.getGson().toJson(packet)

        return sendMessage(jsonStr)
    }

    private fun sendMessage(message: String): Int {
        try {
            // A null client makes this a no-op; a send failure marks the state disconnected, so
            // the next isAllowSend reconnects. The result is always 0.
            mClient?.send(message)
        } catch (e: Exception) {
            e.printStackTrace()
            mState.set(STATE_DISCONNECTED)
        }
        return 0
    }

    private fun disconnect() {
        // The state is set before the close, so concurrent senders stop at once; 1000 is the
        // normal WebSocket close code.
        mState.set(STATE_DISCONNECTED)
        if (this.mClient != null && mClient?.isOpen == true) {
            mClient?.close(1000, "disconnect")
        }
        Logger.i("disconnect")
    }

    internal fun wsconnect() {
        // Without network nothing is attempted; the network listener retries once connectivity
        // returns.
        if (!isNetworkValid) {
            return
        }

        // Only the caller that wins this swap creates the client; the others fall through and wait
        // for its outcome.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            try {
                mClient = MyWebsocketClient(URI("wss://sttws.service.example"))
                mClient?.connect()
            } catch (e: Exception) {
                e.printStackTrace()
                mState.set(STATE_DISCONNECTED)
            }
        }
        waitConnected(3000)
    }

    private fun waitConnected(timeMS: Long) {
        val sleepTime: Long = 10
        var interval = timeMS / sleepTime
        // Up to 3000 / 10 = 300 polls; ends early once the state leaves connecting or recognition
        // stops.
        while (mState.get() == STATE_CONNECTING && isRecognizing && interval-- > 0) {
            sleep(sleepTime)
        }
    }

    private fun waitSend(timeMS: Long) {
        val sleepTime: Long = 10
        var interval = timeMS / sleepTime
        while (mState.get() != STATE_CONNECTED && isRecognizing && interval-- > 0) {
            sleep(sleepTime)
        }
    }

    private fun sleep(timeMS: Long) {
        try {
            Thread.sleep(timeMS)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * An inner class, so the socket callbacks update the outer channel's state directly on the
     * library's own thread.
     */
    inner class MyWebsocketClient internal constructor(url: URI) : WebSocketClient(url) {

        override fun onOpen(handshakedata: ServerHandshake?) {
            Logger.i("onOpen " + handshakedata?.httpStatus + ", " + handshakedata?.httpStatusMessage)
            iCallback?.onConnected()
            // The start config is sent before the state becomes connected, so no audio packet can
            // precede it.
            putConfig(true)
            mState.set(STATE_CONNECTED)
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            mState.set(STATE_DISCONNECTED)
            Logger.d("onClose " + code + ", " + reason + ", " + reason)
            // In stream mode a close while recognizing reconnects, blocking this callback up to
            // 3000 ms; otherwise it reports a disconnect and error 1007 if still recognizing.
            if (isStreamRecord()) {
                if (isRecognizing) {
                    wsconnect()
                }
            } else {
                iCallback?.onDisconnected()
                if (isRecognizing) {
                    iCallback?.onError(config.sessionId, 1007)
                }
            }
        }

        override fun onMessage(message: String?) {
            message?.let {
                try {
                    // Reified TypeToken keeps the nested generic type that Gson needs, since
                    // generics are erased at runtime.
                    val type = genericType<Packet<ReplyContent<String>>>()
                    val packet = GsonFactory.getGson().fromJson<Packet<ReplyContent<String>>>(it, type)
                    val content = packet.body.content
                    // The body's content is itself a JSON string, parsed a second time into an
                    // AudioResponse.
                    val response = GsonFactory.getGson().fromJson(content, AudioResponse::class.java)
                    lastErrorCode = response.code
                    when (packet.cmd.toInt()) {
                        WSConstant.COMMAND_CONFIG -> {
                            iCallback?.onReplyConfig(response)
                            messageId = response.messageId
                            if (!isRecognizing) {
                                // After stop, a config reply arms waitResult as a 2000 ms fallback
                                // in case no completed reply arrives.
                                handler.postDelayed(waitResult, 2000)
                            }
                        }

                        WSConstant.COMMAND_AUDIO -> {
                            handlerReply(response)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onError(ex: Exception?) {
            Logger.i("onError : $ex")
            mState.set(STATE_DISCONNECTED)
            iCallback?.onError(config.sessionId, 1007)
            // In stream mode while recognizing the socket is left to onClose and isAllowSend to
            // reconnect; otherwise the session is ended here.
            if (!isStreamRecord() || !isRecognizing) {
                stopTimeout()
                disconnect()
            }
        }
    }

    private fun getLanguage(id: Int): Language {
        var lang: Language
        // The configured language is reused when ids match; otherwise a lookup is done, and a null
        // lookup throws, which onMessage's catch swallows.
        if (config.language != null && config.language?.id == id) {
            lang = config.language!!
        } else {
            lang = ConfigUtils.getLanguage(context, id)!!
        }
        return lang
    }

    /**
     * Fallback that ends a stopped session when no completed reply arrives: it cancels the
     * timeout, disconnects and reports onFinished unless already finished.
     */
    private val waitResult = object : Runnable {
        override fun run() {
            if (!isRecognizing && !isFinished) {
                isFinished = true
                stopTimeout()
                disconnect()
                iCallback?.onFinished(messageId)
            }
        }
    }

    /**
     * One timer, shared by startTimeout and destroy; each replacement cancels the previous one
     * through stopTimeout.
     */
    private var mTimer: Timer? = null
    /**
     * After 6000 ms it clears isRecognizing, reports 5015 and disconnects, unless a final reply, a
     * completed reply or waitResult cancels it first.
     */
    private fun startTimeout() {
        stopTimeout()
        mTimer = Timer()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                Logger.i("websocket timeout : " + config.sessionId)
                isRecognizing = false
                iCallback?.onError(config.sessionId, 5015)
                disconnect()
            }
        }, 6000)
    }

    private fun stopTimeout() {
        mTimer?.cancel()
        mTimer = null
    }

    private fun getThread(): ThreadPoolExecutor {
        // Every public entry point queues work on this shared recognition executor.
        return ExecutorManager.build().recognitionThread
    }

    internal fun isStreamRecord(): Boolean {
        return 1 == config.recogMode
    }

    private inline fun <reified T> genericType() = object : TypeToken<T>() {}.type

    /**
     * Runs only in stream mode; writeAudio also checks isVadEnabled, so a VAD left from an earlier
     * session goes unused once it is disabled.
     */
    private fun initVad() {
        if (isStreamRecord()) {
            vadConfig = config.vadConfig
            if (vadConfig != null) {
                if (vadConfig?.isEnabled == true) {
                    isVadEnabled = true
                } else {
                    isVadEnabled = false
                }
                if (isVadEnabled) {
                    // Defaults apply for unset values: 1800 for vadEos, way 1 and 15 dB mute
                    // level, at a 16000 Hz sample rate and an interval of 100.
                    vad = RecordVAD.create()
                        .vadEos(vadConfig?.vadEos ?: 1800)
                        .sampleRate(16000)
                        .interval(100)
                        .detectWay(vadConfig?.vadWay ?: 1)
                        .muteDb(vadConfig?.muteDb ?: 15)
                        .callback(object : IVADCallback {
                            override fun onEndSpeak() {
                            }

                            override fun onBeginSpeak() {
                            }

                            override fun onEosTimeout() {
                                Logger.w("ws on eos timeout")
                                // Sends the stop config but leaves isRecognizing set, so no
                                // timeout is armed here.
                                putConfig(false)
                            }

                            override fun onBosTimeout() {
                            }

                            override fun onLongMute() {
                                Logger.w("ws on long mute")
                                // Only reports error 10119; the session keeps running.
                                iCallback?.onError(config.sessionId, 10119)
                            }
                        })
                        .build()
                }
                Logger.i(
                    "vad config, enable: ${vadConfig?.isEnabled}, way : ${vadConfig?.vadWay}, "
                            + "mute db : ${vadConfig?.muteDb}, vadeos : ${vadConfig?.vadEos}"
                )
            }
        }
    }

}

// Stand-in for the maker's speech contracts (com.fenrorex.universal.speech): recognition and synthesis
// interfaces, their callbacks and data.
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/** A recognizer. Members only some recognizers use have empty default bodies. */
interface IRecognition {
    /** The current recognition mode, -1 before a start. */
    val recognitionMode: Int

    fun callback(callback: IRecognitionCallback): IRecognition
    fun isRecognition(): Boolean
    fun stopRecognition()
    fun destroy()

    fun startRecognition(mode: Int, language: Language) {}
    fun startRecognition(config: RecognizeConfig) {}
    fun languageSwitcher(language: Language): IRecognition = this
    fun updateConfig(config: RecognizeConfig): IRecognition = this
    fun writeAudio(audio: ByteArray?) {}
    fun writeFileAudio(session: Int, audioFile: String) {}
    fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {}
    fun writeStreamAudio(audio: ByteArray) {}
}

interface IRecognitionCallback {
    fun onResult(result: RecognitionResult)
    fun onInterimResult(result: InterimRecognizeResult) {}
    fun onBeginSpeech() {}
    fun onBeginSpeech(session: Int) {}
    fun onEndSpeech() {}
    fun onEndSpeech(session: Int) {}
    fun onVolume(session: Int, volume: Int) {}
    fun onError(code: Int) {}
    fun onError(session: Int, code: Int) {}
    fun onFinished(session: Int) {}
}

/** isStream: produced in stream (continuous) mode; isFinal: the session's last result for this text. */
class RecognitionResult(
    val language: Language,
    val text: String,
    val session: Int,
    val isStream: Boolean,
    val isFinal: Boolean
)

class InterimRecognizeResult(val session: Int, val langId: Int, val text: String?, val isStream: Boolean)

/** recognizeMode: 0 short audio, 1 stream with voice detection, 2 a whole audio file (filePath) */
class RecognizeConfig(
    val sessionId: Int,
    val recognizeMode: Int,
    val language: Language,
    val filePath: String? = null
)

interface ISynthesis {
    fun autoCleanPlay(clean: Boolean): ISynthesis
    fun autoPlay(autoPlay: Boolean): ISynthesis
    fun callback(callback: ISynthesisCallback): ISynthesis
    fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis
    fun putSynthesis(data: SynthesisData): Boolean
    fun startSynthesis(data: SynthesisData): Boolean
    fun stopSynthesis()
    fun destroy()
}

interface ISynthesisCallback {
    fun onStarted(session: Int)
    fun onFinished()
    fun onError(session: Int, code: Int)
}

interface ITTSAudioCallback {
    fun onTTSAudio(session: Int, state: Int, path: String)
}

class SynthesisData(val text: String, val language: Language, val sessionId: Int)

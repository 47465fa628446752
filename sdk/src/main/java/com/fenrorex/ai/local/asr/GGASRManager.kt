/*
 * Starts the offline recognizer once when a marker path is missing, so later recognition finds it
 * ready. resetEngine checks the path through ShellUtil; if it is absent, the code posts to the
 * main looper a task that builds a GGLocalASR, mutes three audio streams, runs testSelfStarting,
 * and restores the saved volumes. The calling thread then sleeps 300 ms. The three volume fields
 * hold the saved levels between mute and restore.
 */
package com.fenrorex.ai.local.asr

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.shell.ShellUtil

import com.fenrorex.universal.utils.ConfigUtils

object GGASRManager {


    private var streamVolume = 0
    private var notifyVolume = 0
    private var systemVolume = 0
    /**
     * Bound to the main looper, so the start-up task always runs on the main thread.
     */
    var handler = Handler(Looper.getMainLooper())

    /**
     * 重置引擎
     */
    fun resetEngine(context: Context, clean: Boolean): Boolean {
        retryRecog(context)
        return true
    }

    private fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * 若引擎未启动则重启引擎
     */
    private fun retryRecog(context: Context) {
        if (!hasStarted()) {
            //启动
            handler.post(Runnable {
                val recognizer = GGLocalASR(context)
                val language = ConfigUtils.getLanguage(context, 0)
                // Without a configured default language, nothing is muted or started, although the
                // recognizer has already been created.
                if (language != null) {
                    saveAndMuteSound(context)
                    //重启引擎
                    recognizer.testSelfStarting()
                    resumeVolume(context)
                }
            })
            // Gives the posted task time to run; if the caller is itself the main thread, the task
            // runs only after this sleep returns.
            sleep(300)
        }
    }

    private fun exist(path: String): Boolean {
        return ShellUtil.isExist(path)
    }

    private fun hasStarted(): Boolean {
        return exist(LConstant.GG_ASR_DEST_PATH)
    }

    /**
     * save and mute media, notification and system volume
     */
    private fun saveAndMuteSound(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        notifyVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0)
    }

    private fun resumeVolume(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifyVolume, 0)
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume, 0)
    }
}

/*
 * Silences the music, notification and system audio streams, then later puts back their earlier
 * levels. mute saves each stream's current level and keeps any non-zero level as a fallback, then
 * sets all three to zero. resume writes the saved levels back, using the fallback for any stream
 * that was already at zero when muted. An atomic flag pairs the calls, so a repeated mute or
 * resume does nothing.
 */
package com.fenrorex.ai.local.util

import android.content.Context
import android.media.AudioManager
import com.fenrorex.logger.Logger
import java.util.concurrent.atomic.AtomicBoolean

object VolumeUtil {
    private const val MUTE_VOLUME = 0

    private var streamVolume = 0
    private var notifyVolume = 0
    private var systemVolume = 0
    // Last non-zero volumes, used on resume when the volume was already zero at mute time
    private var lastStreamVolume = 0
    private var lastNotifyVolume = 0
    private var lastSystemVolume = 0

    /**
     * compareAndSet lets only one caller act: mute runs only from false and resume only from true.
     */
    private val isMute = AtomicBoolean(false)

    fun mute(context: Context) {
        if (isMute.compareAndSet(false, true)) {
            Logger.i("entry mute")
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            notifyVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
            systemVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM)

            // Example: music at 7 is stored in both fields. Music at 0 leaves the fallback at its
            // prior value, such as 5 from an earlier mute.
            if(streamVolume > 0){
                lastStreamVolume = streamVolume
            }
            if(notifyVolume > 0){
                lastNotifyVolume = notifyVolume
            }
            if(systemVolume > 0){
                lastSystemVolume = systemVolume
            }

            // Flag value 0 asks for no volume UI and no sound for the change.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, MUTE_VOLUME, 0)
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, MUTE_VOLUME, 0)
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, MUTE_VOLUME, 0)
        }
    }

    fun resume(context: Context) {
        if (isMute.compareAndSet(true, false)) {
            Logger.i("exit mute")

            // A stream found at zero on mute gets the last non-zero level here, which stays 0 if
            // none was ever seen.
            if(streamVolume <= 0){
                streamVolume = lastStreamVolume
            }
            if(notifyVolume <= 0){
                notifyVolume = lastNotifyVolume
            }
            if(systemVolume <= 0){
                systemVolume = lastSystemVolume
            }

            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0)
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifyVolume, 0)
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolume, 0)
            streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

}

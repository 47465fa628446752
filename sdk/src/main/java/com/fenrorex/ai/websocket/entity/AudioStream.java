package com.fenrorex.ai.websocket.entity;

/**
 * Body of an audio packet (cmd 26): the audio, Base64-encoded.
 */
public class AudioStream {
    private String audiobuffer;

    public String getAudiobuffer() {
        return audiobuffer;
    }

    public void setAudiobuffer(String audiobuffer) {
        this.audiobuffer = audiobuffer;
    }
}

/*
 * Receives one server reply, parsed by Gson from the JSON text in a reply packet's content.
 * WSChannel hands config replies to onReplyConfig and audio replies to its transcript handling.
 * toString lists all seven fields for logs.
 */
package com.fenrorex.ai.websocket.entity;

/**
 * What the speech server answers to a config or an audio packet: an error code (0 for none),
 * the transcript of the session, whether it is final, and completed "1" once the session ends.
 */
public class AudioResponse {
    /**
     * Nonzero codes go to onError, except 10118, and 9052 only while recognizing; the last code
     * also decides whether sendMessage resets.
     */
    private int code;
    private String msg;
    private int messageId;
    /**
     * Language id as decimal text, read with toInt; an absent or non-numeric value becomes 0.
     */
    private String lang;
    private String transcript;
    /**
     * Only 1 makes a final result; any other value gives an interim update.
     */
    private int isFinal;
    private String completed;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public int getIsFinal() {
        return isFinal;
    }

    public void setIsFinal(int isFinal) {
        this.isFinal = isFinal;
    }

    public String getCompleted() {
        return completed;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    @Override
    public String toString() {
        return "AudioResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", messageId=" + messageId +
                ", lang='" + lang + '\'' +
                ", transcript='" + transcript + '\'' +
                ", isFinal=" + isFinal +
                ", completed='" + completed + '\'' +
                '}';
    }
}

/*
 * Envelope that WSChannel fills and Gson serializes: cmd selects the body type and sessionId ties
 * the packet to a recognition. Replies are parsed into the same shape with a ReplyContent body.
 */
package com.fenrorex.ai.websocket.entity;

/**
 * A packet of the speech protocol: command (27 config, 26 audio), flags, session and body.
 */
public class Packet<T> {
    private byte cmd;
    private int flags;
    private int sessionId;
    private T body;

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}

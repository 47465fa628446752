package com.fenrorex.ai.websocket.entity;

/**
 * Body of a server reply; content holds the AudioResponse as JSON text.
 */
public class ReplyContent<T> {
    private T content;

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }
}

/*
 * Adds one nesting level; WSChannel stores the AudioConfig in body.
 */
package com.fenrorex.ai.websocket.entity;

public class Content<T> {
    private T body;

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}

/*
 * Carries one text through EventBus; only the constructor sets it.
 */
package com.jalbedor.lib.bean;

/**
 * EventBus 文本消息，如 "hide_ad"
 */
public class EventMessage {

    private String message;

    public EventMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

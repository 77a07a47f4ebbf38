/*
 * Carries one immutable text, set in the constructor; UserLoginActivity posts it with "登录成功".
 */
package com.jalbedor.login.ui.receiver;

/**
 * 登录模块的 EventBus 消息（如 "登录成功"）
 */
public class MessageEvent {

    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Getter-only holder for the device-registration answer: a status code, a token and a user id,
 * which stay null or 0 when absent.
 */
package com.jalbedor.login.ui.bean;

/**
 * 匿名登录（设备注册 /user/DeviceRegist）的返回
 */
public class UserAnonyMousBean {

    private int code;
    private String token;
    private String userid;

    public int getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }

    public String getUserid() {
        return userid;
    }
}

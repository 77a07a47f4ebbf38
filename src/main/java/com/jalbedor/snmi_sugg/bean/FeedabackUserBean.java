package com.jalbedor.snmi_sugg.bean;

/**
 * Answer of the device registration: the token of this device.
 */
public class FeedabackUserBean {

    private String token;

    public String getToken() {
        return token;
    }
}

/*
 * Identifies a device on the local network by IP, display alias and group name; it is Serializable
 * so the whole object can be passed along.
 */
package com.syritec.kuaichuan.bean;

import java.io.Serializable;

/**
 * 局域网内的一台设备：IP、名称（机型）和主机名。
 */
public class UserInfo implements Serializable {
    /**
     * A fixed serial version keeps the class identity stable in serialized form instead of one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String ip;
    private String alias;
    private String groupName;

    /**
     * No-argument constructor for filling the fields through setters.
     */
    public UserInfo() {
    }

    public UserInfo(String ip, String alias, String groupName) {
        this.ip = ip;
        this.alias = alias;
        this.groupName = groupName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}

package com.syritec.kuaichuan.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 飞鸽（IP Messenger）格式的一条消息：
 * version:packetNo:senderName:senderHost:commandNo:additionalSection
 * 名称里的 ':' 写作 "::"；附加信息原样放在最后，可含 ':'、'\0' 和 '\u0007'。
 */
public class IpMessageProtocol {
    // 包编号：以秒计的起点，之后逐个加一，同一进程内不重复
    private static final AtomicLong NEXT_PACKET_NO = new AtomicLong(System.currentTimeMillis() / 1000);

    private String version;
    private String packetNo;
    private String senderName;
    private String senderHost;
    private int commandNo;
    private String additionalSection;

    public IpMessageProtocol() {
        packetNo = String.valueOf(NEXT_PACKET_NO.incrementAndGet());
    }

    /**
     * 解析收到的消息；格式不对时抛出 IllegalArgumentException
     */
    public IpMessageProtocol(String protocolString) {
        String[] fields = new String[5];
        StringBuilder field = new StringBuilder();
        int index = 0;
        int i = 0;
        while (index < 5) {
            if (i >= protocolString.length()) {
                throw new IllegalArgumentException("bad message: " + protocolString);
            }
            char c = protocolString.charAt(i++);
            if (c == ':') {
                if (i < protocolString.length() && protocolString.charAt(i) == ':' && (index == 2 || index == 3)) {
                    field.append(':');
                    i++;
                    continue;
                }
                fields[index++] = field.toString();
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        version = fields[0];
        packetNo = fields[1];
        senderName = fields[2];
        senderHost = fields[3];
        try {
            commandNo = Integer.parseInt(fields[4]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad command: " + protocolString);
        }
        additionalSection = protocolString.substring(i);
    }

    public String getProtocolString() {
        return version + ":" + packetNo + ":" + escape(senderName) + ":" + escape(senderHost) + ":"
                + commandNo + ":" + (additionalSection == null ? "" : additionalSection);
    }

    private static String escape(String name) {
        return name == null ? "" : name.replace(":", "::");
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPacketNo() {
        return packetNo;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderHost() {
        return senderHost;
    }

    public void setSenderHost(String senderHost) {
        this.senderHost = senderHost;
    }

    public int getCommandNo() {
        return commandNo;
    }

    public void setCommandNo(int commandNo) {
        this.commandNo = commandNo;
    }

    public String getAdditionalSection() {
        return additionalSection;
    }

    public void setAdditionalSection(String additionalSection) {
        this.additionalSection = additionalSection;
    }
}

package com.jalbedor.oaid;

/**
 * The device's OAID (the advertising id of Chinese Android phones).
 */
public class DevicesUtil {

    /**
     * The OAID, or "" while it is not known. No OAID provider is bundled, so it is "".
     */
    public static String getOaid() {
        return "";
    }
}

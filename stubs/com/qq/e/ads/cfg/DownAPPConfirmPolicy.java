/*
 * Stand-in for the GDT (Tencent) ad SDK enum com.qq.e.ads.cfg.DownAPPConfirmPolicy.
 */
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    NOConfirm
}

/*
 * Stand-in for the CSJ (Pangle CN) mediation class
 * com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot: extra settings of a feed load.
 */
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {

    public static class Builder {
        /**
         * Drops key and value; the SDK's builder keeps them.
         */
        public Builder setExtraObject(String key, Object value) {
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot();
        }
    }
}

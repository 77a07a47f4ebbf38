/*
 * Stand-in for the CSJ (Pangle CN) ad SDK class com.bytedance.sdk.openadsdk.AdSlot: the request
 * description of an ad load. Only the builder calls the app makes.
 */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {

    public static class Builder {
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setAdCount(int count) {
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot slot) {
            return this;
        }

        /**
         * Setters ignore their values and build() gives an empty slot; the SDK's builder records
         * them.
         */
        public AdSlot build() {
            return new AdSlot();
        }
    }
}

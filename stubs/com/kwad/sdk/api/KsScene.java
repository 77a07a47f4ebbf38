/*
 * Stand-in for the Kuaishou ad SDK class com.kwad.sdk.api.KsScene: the ad position of a load.
 */
package com.kwad.sdk.api;

public class KsScene {

    private KsScene() {
    }

    public static class Builder {
        /**
         * Drops posId, which the SDK's scene carries into the ad load.
         */
        public Builder(long posId) {
        }

        public Builder needShowMiniWindow(boolean show) {
            return this;
        }

        public KsScene build() {
            return new KsScene();
        }
    }
}

/*
 * Stand-in for the GDT (Tencent) ad SDK class com.qq.e.ads.cfg.VideoOption: video settings passed to
 * a feed load.
 */
package com.qq.e.ads.cfg;

public class VideoOption {

    private VideoOption() {
    }

    public static final class AutoPlayPolicy {
        public static final int ALWAYS = 1;

        private AutoPlayPolicy() {
        }
    }

    /**
     * The settings are ignored here; the SDK's option keeps the autoplay policy and the mute flag.
     */
    public static final class Builder {
        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}

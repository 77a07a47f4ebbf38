package com.jalbedor.snmi_sugg.bean;

/**
 * Answer of the topic lookup by package name.
 */
public class FeedbackTopicBean {

    private Detail detail;

    public Detail getDetail() {
        return detail;
    }

    public static class Detail {
        private String TopicId;
        private String ChannelId;

        public String getTopicId() {
            return TopicId;
        }

        public String getChannelId() {
            return ChannelId;
        }
    }
}

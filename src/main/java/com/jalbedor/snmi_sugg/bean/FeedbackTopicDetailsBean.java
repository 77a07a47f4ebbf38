package com.jalbedor.snmi_sugg.bean;

import java.util.List;

/**
 * Answer of the subject list of a token, and of one subject's details (a list of one).
 */
public class FeedbackTopicDetailsBean {

    private List<FeedbackTopic> detail;

    public List<FeedbackTopic> getDetail() {
        return detail;
    }

    public static class FeedbackTopic {
        private String SubjectId;
        private String SubjectContent;
        private String CreateTime;
        private String ReplyContent;

        public String getSubjectId() {
            return SubjectId;
        }

        public String getSubjectContent() {
            return SubjectContent;
        }

        public String getCreateTime() {
            return CreateTime;
        }

        public String getReplyContent() {
            return ReplyContent;
        }
    }
}

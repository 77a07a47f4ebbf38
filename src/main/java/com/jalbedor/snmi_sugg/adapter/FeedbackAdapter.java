package com.jalbedor.snmi_sugg.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.jalbedor.R;
import com.jalbedor.snmi_sugg.bean.FeedbackTopicDetailsBean;

/**
 * Rows of "我的反馈": the submitted text, its time and the reply.
 */
public class FeedbackAdapter extends BaseQuickAdapter<FeedbackTopicDetailsBean.FeedbackTopic, BaseViewHolder> {

    public FeedbackAdapter(Context context) {
        super(R.layout.item_feedback);
    }

    @Override
    protected void convert(BaseViewHolder holder, FeedbackTopicDetailsBean.FeedbackTopic item) {
        holder.setText(R.id.tv_feedback_content, item.getSubjectContent());
        holder.setText(R.id.tv_feedback_time, item.getCreateTime());
        holder.setText(R.id.tv_feedback_reply, replyText(item.getReplyContent()));
    }

    public static String replyText(String reply) {
        return TextUtils.isEmpty(reply) ? "回复：暂无回复" : "回复：" + reply;
    }
}

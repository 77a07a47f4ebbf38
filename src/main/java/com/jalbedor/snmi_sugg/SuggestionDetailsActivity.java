package com.jalbedor.snmi_sugg;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.jalbedor.R;
import com.jalbedor.snmi_sugg.adapter.FeedbackAdapter;
import com.jalbedor.snmi_sugg.bean.FeedbackTopicDetailsBean;
import com.jalbedor.snmi_sugg.common.Conts;
import com.jalbedor.snmi_sugg.view.AdvisoryKfDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

/**
 * One submitted feedback entry and its reply, loaded from the service by subject id and token.
 */
public class SuggestionDetailsActivity extends AppCompatActivity {

    private TextView tv_detail_content;
    private TextView tv_detail_time;
    private TextView tv_detail_reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_details);

        String subjectId = getIntent().getStringExtra("SubjectId");
        String token = getIntent().getStringExtra("feedback_token");
        final String kfNumber = getIntent().getStringExtra("mKfNumber");

        ImageView iv_back = findViewById(R.id.iv_back);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        TextView qusion_text = findViewById(R.id.qusion_text);
        tv_detail_content = findViewById(R.id.tv_detail_content);
        tv_detail_time = findViewById(R.id.tv_detail_time);
        tv_detail_reply = findViewById(R.id.tv_detail_reply);

        toolbar_title.setText("反馈详情");
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (TextUtils.isEmpty(kfNumber)) {
            qusion_text.setVisibility(View.GONE);
        } else {
            qusion_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            qusion_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AdvisoryKfDialog(kfNumber).showDialog(SuggestionDetailsActivity.this);
                }
            });
        }

        getSubject(subjectId, token);
    }

    private void getSubject(String subjectId, String token) {
        OkHttpUtils.get()
                .url(Conts.GETSUBJECTBYID)
                .addParams("SubjectId", subjectId)
                .addParams("token", token)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(SuggestionDetailsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            FeedbackTopicDetailsBean bean = new Gson().fromJson(response, FeedbackTopicDetailsBean.class);
                            List<FeedbackTopicDetailsBean.FeedbackTopic> detail = bean == null ? null : bean.getDetail();
                            if (detail == null || detail.isEmpty()) {
                                Toast.makeText(SuggestionDetailsActivity.this, "反馈不存在", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            FeedbackTopicDetailsBean.FeedbackTopic topic = detail.get(0);
                            tv_detail_content.setText(topic.getSubjectContent());
                            tv_detail_time.setText(topic.getCreateTime());
                            tv_detail_reply.setText(FeedbackAdapter.replyText(topic.getReplyContent()));
                        } catch (Exception e) {
                            Toast.makeText(SuggestionDetailsActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}

/*
 * Feedback screen. On creation it reads an optional customer service number and a host class name
 * from the intent, then starts independent requests: one registers the device and stores a token,
 * and one stores the topic and channel ids for this package. It also reports the app name, version
 * and package. Submitting joins the text, chosen type, package, phone and app version into one
 * subject string and posts it with whichever ids have arrived. Those shared fields are filled only
 * by async callbacks. The history tab lists past subjects for the token and opens a detail screen
 * per item. Results and the service dialog go to a fresh instance of the named host class when it
 * implements the matching interface.
 */
package com.syritec.kuaichuan.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.hb.dialog.dialog.LoadingDialog;
import com.syritec.kuaichuan.R;
import com.jalbedor.snmi_sugg.Interface.KfInterface;
import com.jalbedor.snmi_sugg.Interface.SuggestionInterface;
import com.jalbedor.snmi_sugg.SuggestionDetailsActivity;
import com.jalbedor.snmi_sugg.adapter.FeedbackAdapter;
import com.jalbedor.snmi_sugg.bean.FeedabackUserBean;
import com.jalbedor.snmi_sugg.bean.FeedbackTopicBean;
import com.jalbedor.snmi_sugg.bean.FeedbackTopicDetailsBean;
import com.jalbedor.snmi_sugg.common.Conts;
import com.jalbedor.snmi_sugg.utils.ApiReportedUtils;
import com.jalbedor.snmi_sugg.utils.AppLoginUtils;
import com.jalbedor.snmi_sugg.view.AdvisoryKfDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class SuggestionActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView iv_back;
    private TextView toolbar_title;

    private EditText feedback_content;
    private EditText feedback_contact;
    private TextView feedback_btn;
    private RadioGroup radiogroup;

    private TextView helper_text;
    private TextView qusion_text;
    private TextView feedback_text;
    private TextView Myfeedback_text;
    /**
     * From the "kfNumber" extra; when empty, the service link falls back to showKf.
     */
    private String kfNumber;
    private ScrollView feedback_menu;
    private RecyclerView feedback_list;

    /**
     * Type label appended to the submission; it starts as the first radio option and follows the
     * radio group.
     */
    private String selectTips ="建议";
    private FeedbackAdapter feedbackAdapter;

    /**
     * channelId and topicId are set by GetTopicByPkgName's callback; until then they are null and
     * left out of the submission.
     */
    private String channelId;
    private String topicId;
    /**
     * Set only by getUserLoginToken's callback; it gates the history request and is passed on to
     * the detail screen.
     */
    private String feedback_token;
    /**
     * Created on the first showLoading and reused afterwards.
     */
    private LoadingDialog loadingDialog;
    /**
     * From the "clzName" extra and instantiated by reflection, so it needs a public no-argument
     * constructor; a missing or bad name only makes those calls print an error and do nothing.
     */
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         *          意见反馈页面: 意见反馈源码
         */
        setContentView(R.layout.activity_suggestion);
        kfNumber = getIntent().getStringExtra("kfNumber");
        className = getIntent().getStringExtra("clzName");

        // Views must be found before the listeners and data steps use them.
        initViews();
        initListener();
        initData();
    }

    protected void initViews() {

        iv_back = findViewById(R.id.iv_back);
        toolbar_title = findViewById(R.id.toolbar_title);
        feedback_content = findViewById(R.id.feedback_content);
        feedback_contact = findViewById(R.id.feedback_contact);
        feedback_btn = findViewById(R.id.feedback_btn);
        radiogroup = findViewById(R.id.radiogroup_sdk);
        helper_text = findViewById(R.id.helper_text);
        qusion_text = findViewById(R.id.qusion_text);
        feedback_text = findViewById(R.id.feedback_text);
        Myfeedback_text = findViewById(R.id.Myfeedback_text);
        feedback_menu = findViewById(R.id.feedback_menu);
        feedback_list = findViewById(R.id.feedback_list);

        helper_text.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG);   //下划线
        qusion_text.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG);   //下划线

    }

    protected void initData() {
        toolbar_title.setText("意见反馈");
        iv_back.setVisibility(View.VISIBLE);

        // Both requests run in parallel and neither waits for the other, so the submit button can
        // be used before either reply arrives.
        getUserLoginToken();
        GetTopicByPkgName();
        ApiReportedUtils.setSdkReport(
                AppLoginUtils.getAppName(this),
                AppLoginUtils.getVersionName(this),
                AppLoginUtils.getPackageName(this),
                "SuggestionSdK");


    }

    protected void initListener() {

        iv_back.setOnClickListener(this);
        feedback_btn.setOnClickListener(this);
        qusion_text.setOnClickListener(this);
        feedback_text.setOnClickListener(this);
        Myfeedback_text.setOnClickListener(this);

        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // A checked id outside this list keeps the previous type.
                if (checkedId ==  R.id.suggest_rb) {
                    selectTips = "建议";
                } else if (checkedId == R.id.complaint_rb) {
                    selectTips = "投诉";
                } else if (checkedId == R.id.fault_rb) {
                    selectTips = "故障";
                } else if (checkedId == R.id.rest_rb) {
                    selectTips = "其他";
                }

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;

            case R.id.feedback_btn:

                String content = feedback_content.getText().toString();
                String number = feedback_contact.getText().toString();

                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(this, "反馈意见不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The phone is optional, but if given its length must be exactly 11; e.g. a
                // 10-character entry is rejected. Only the length is checked.
                if (!TextUtils.isEmpty(number)) {
                    if (number.length() != 11) {
                        Toast.makeText(this, "手机号码无效，请输入正确手机号码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Without a token yet, the subject is sent with the placeholder "null"; the
                // field stays empty, so the history is not asked for with it.
                String token = feedback_token;
                if (TextUtils.isEmpty(token))
                {
                    token = "null";
                }

                // E.g. text "slow", type 建议, package p, no phone, version 1.0 (code 3) gives
                // "slow_类型:建议_p电话:__1.0_3"; there is no separator between the package and 电话.
                content += "_类型:" + selectTips + "_" + getPackageName() + "电话:" + number + "_" +  AppLoginUtils.getVersionName(this) + "_" + AppLoginUtils.getVersionCode(this);
                Map<String, String> params = new HashMap<String, String>();
                // Empty ids are left out rather than sent blank; the token is always present
                // because of the fallback above.
                if (!TextUtils.isEmpty(channelId)) {
                    params.put("channelid", channelId);
                }
                if (!TextUtils.isEmpty(token)) {
                    params.put("token", token);
                }
                if (!TextUtils.isEmpty(topicId)) {
                    params.put("topicid", topicId);
                }
                params.put("subjectcontent", content);

                // The dialog cannot be cancelled, so it covers the screen until a callback hides
                // it.
                showLoading("提交中...");
                OkHttpUtils.post()
                        .url(Conts.INSERTSUBJECT)
                        .params(params)
                        .build()
                        .execute(new StringCallback() {
                                     @Override
                                     public void onError(Call call, Exception e, int id) {
                                         // Toasts use the application context; the screen stays
                                         // open after a failure so the user can resubmit.
                                         hideLoading();
                                         Toast.makeText(Utils.getApp(),"反馈失败",Toast.LENGTH_SHORT).show();
                                         goReqFailed(className);
                                     }

                                     @Override
                                     public void onResponse(String response, int id) {
                                         hideLoading();
                                         Toast.makeText(Utils.getApp(),"反馈成功",Toast.LENGTH_SHORT).show();
                                         // The response body is not read; the host class is told
                                         // of success and the screen closes.
                                         goReqSuccess(className);
                                         finish();
                                     }
                                 }
                        );

                break;

            case R.id.qusion_text:
                //咨询客服
                if(!TextUtils.isEmpty(kfNumber)) {
                    // A non-empty number shows the built-in dialog; otherwise the host class is
                    // asked to show its own.
                    AdvisoryKfDialog advisoryKfDialog = new AdvisoryKfDialog( kfNumber);
                    advisoryKfDialog.showDialog(this);
                }else {
                    showKf(className);
                }
                break;
            case R.id.feedback_text:
                //意见反馈
                startFeedback();
                break;
            case R.id.Myfeedback_text:
                //我的反馈历史
                startMyFeedback();
                break;

        }
    }

    public void startFeedback(){
        // Highlights the submit tab, greys the history tab, and swaps the list for the form.
        feedback_text.setTextColor(getResources().getColor(R.color.text_bg_color));
        Myfeedback_text.setTextColor(getResources().getColor(R.color.text_bg_color_default));
        feedback_list.setVisibility(View.GONE);
        feedback_menu.setVisibility(View.VISIBLE);
    }

    public void startMyFeedback(){
        Myfeedback_text.setTextColor(getResources().getColor(R.color.text_bg_color));
        feedback_text.setTextColor(getResources().getColor(R.color.text_bg_color_default));
        feedback_menu.setVisibility(View.GONE);
        feedback_menu.setVisibility(View.GONE);
        feedback_list.setVisibility(View.VISIBLE);
        // A new adapter is made on every switch to history, so earlier rows and item listeners are
        // discarded.
        feedbackAdapter = new FeedbackAdapter(this);

        feedback_list.setAdapter(feedbackAdapter);

        // Without a token the list stays empty, and nothing retries the token request.
        if (!TextUtils.isEmpty(feedback_token)) {
            GetSubjectList(feedback_token);
        }

    }

    public void getUserLoginToken() {

        Map<String, String> params = new HashMap<String, String>();
        // Device id and package name identify the user; the token in the reply is stored in
        // feedback_token.
        params.put("DeviceId", AppLoginUtils.getAndroidId(this));
        params.put("PkgName",  AppLoginUtils.getPackageName(this));

        OkHttpUtils.get()
                .url(Conts.DEVICEREGIST)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("mrs", "获取反馈token失败", e);
                    }

                    @Override
                    public void onResponse(String response, int id) {

                        // Any parse error is printed and the token keeps its previous value.
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                FeedabackUserBean feedabackUserBean = new Gson().fromJson(response, FeedabackUserBean.class);
                                if (feedabackUserBean != null) {
                                    feedback_token = feedabackUserBean.getToken();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });


    }

    //根据包名获取主题列表
    public void GetTopicByPkgName() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("PkgName", AppLoginUtils.getPackageName(this));
        OkHttpUtils.get().url(Conts.GETTOPICBYPKGNAME)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("mrs", "获取反馈主题失败", e);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Only JsonParseException is caught; a reply without detail leaves both
                        // ids unset.
                        if (!TextUtils.isEmpty(response)) {

                            FeedbackTopicBean feedbackTopicBean;
                            try {
                                feedbackTopicBean = new Gson().fromJson(response, FeedbackTopicBean.class);
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                                return;
                            }
                            if (feedbackTopicBean != null && feedbackTopicBean.getDetail() != null) {
                                topicId = feedbackTopicBean.getDetail().getTopicId();
                                channelId = feedbackTopicBean.getDetail().getChannelId();

                            }
                        }

                    }
                });
    }

    //根据生成的token查找主题列表
    public void GetSubjectList(String userToken) {
        Log.d("mrs", "================");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", userToken);

        OkHttpUtils.get().url(Conts.GETSUBJECTLISTBYTOKEN)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("mrs", "获取反馈历史失败", e);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d("mrs", "=======response============" + response);
                        if (!TextUtils.isEmpty(response)) {

                            FeedbackTopicDetailsBean feedbackTopicDetailsBean;
                            try {
                                feedbackTopicDetailsBean = new Gson().fromJson(response, FeedbackTopicDetailsBean.class);
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                                return;
                            }
                            if (feedbackTopicDetailsBean != null && feedbackTopicDetailsBean.getDetail() != null) {
                                List<FeedbackTopicDetailsBean.FeedbackTopic> feedbackTopics = feedbackTopicDetailsBean.getDetail();
                                // The item is read from the adapter's current data on each click,
                                // so the listener follows later setNewData calls.
                                feedbackAdapter.setNewData(feedbackTopics);

                                feedbackAdapter.setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                                        FeedbackTopicDetailsBean.FeedbackTopic topic = (FeedbackTopicDetailsBean.FeedbackTopic) adapter.getData().get(position);
                                        Intent intent = new Intent(SuggestionActivity.this, SuggestionDetailsActivity.class);
                                        intent.putExtra("SubjectId", topic.getSubjectId());
                                        // The current token and service number travel to the
                                        // detail screen.
                                        intent.putExtra("feedback_token", feedback_token);
                                        intent.putExtra("mKfNumber", kfNumber);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    }
                });
    }


    //成功通知接口
    public void goReqSuccess(String className) {
        try {
            // Builds a new instance on every call, so nothing is kept between notifications;
            // lookup or construction errors, including a null name, are printed and ignored.
            Object object = Class.forName(className).newInstance();

            if (object instanceof SuggestionInterface) {
                ((SuggestionInterface) object).doReqSuccessed(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //异常通知接口
    public void goReqFailed(String className) {
        try {
            // Mirrors goReqSuccess but calls doReqFailed.
            Object object = Class.forName(className).newInstance();

            if (object instanceof SuggestionInterface) {
                ((SuggestionInterface) object).doReqFailed(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 联系客服功能
     */
    public void showKf(String className) {
        try {
            // An instance that does not implement KfInterface is ignored, so the service link then
            // has no effect.
            Object object = Class.forName(className).newInstance();

            if (object instanceof KfInterface) {
                ((KfInterface) object).showDialog(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showLoading(String msg) {
        // Nothing is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
        }
        // The message is updated even when the dialog is already up, so a repeat call only changes
        // the text.
        loadingDialog.setMessage(msg);
        if(!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        // Returns quietly when no dialog was ever created.
        if(loadingDialog == null) {
            return;
        }
        if(loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

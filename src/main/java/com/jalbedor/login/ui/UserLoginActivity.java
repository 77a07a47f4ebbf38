/*
 * Phone-number login page. onCreate reads the extras and wires the button, and login posts the
 * phone number and package name. An answer that parses with code 200 and a user leads to
 * onLoginSuccess. That step stores the user and the logged-in flag through SharedPUtils, posts a
 * MessageEvent on EventBus, opens the VIP page if asked, and returns RESULT_OK before finishing.
 */
package com.jalbedor.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.jalbedor.R;
import com.jalbedor.login.ui.bean.UserBean;
import com.jalbedor.login.ui.receiver.MessageEvent;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.syritec.kuaichuan.activity.MemberVipActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录页：手机号登录。
 * Extras: "isFullScreen" (boolean) hides the status bar; "needGoToVip" (boolean) opens the VIP page
 * after a successful login, and the result then carries "vipAlreadyOpened" = true. "user_WxAppid"
 * is accepted, but there is no WeChat sign-in here.
 */
public class UserLoginActivity extends AppCompatActivity {

    private EditText etPhone;
    private Button btnLogin;
    /**
     * Read once in onCreate; it decides the VIP step in onLoginSuccess.
     */
    private boolean needGoToVip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("isFullScreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        needGoToVip = getIntent().getBooleanExtra("needGoToVip", false);
        setContentView(R.layout.activity_user_login);
        etPhone = findViewById(R.id.et_phone);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String phone = etPhone.getText().toString().trim();
        // The number is trimmed first, so input of only spaces counts as empty; nothing else about
        // its form is checked.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request runs, so repeated taps send no second login; both callbacks
        // turn it back on.
        btnLogin.setEnabled(false);
        OkHttpUtils
                .post()
                .url("https://service.example/user/Login")
                .addParams("phone", phone)
                .addParams("pkgname", AppUtils.getAppPackageName())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        btnLogin.setEnabled(true);
                        Toast.makeText(UserLoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        btnLogin.setEnabled(true);
                        // A body that fails to parse leaves bean null and falls into the same
                        // failure toast as a non-200 code or a missing user.
                        UserBean bean = null;
                        try {
                            bean = GsonUtils.fromJson(response, UserBean.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (bean == null || bean.getCode() != 200 || bean.getUser() == null) {
                            Toast.makeText(UserLoginActivity.this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        onLoginSuccess(bean.getUser());
                    }
                });
    }

    private void onLoginSuccess(UserBean.User user) {
        SharedPUtils.setUserLogin(this, user);
        SharedPUtils.setUserSuccess(this, true);
        // Posted after the user is stored, so a subscriber reacting to "登录成功" can already read the
        // stored login.
        EventBus.getDefault().post(new MessageEvent("登录成功"));
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();

        Intent data = new Intent();
        if (needGoToVip) {
            Intent vip = new Intent(this, MemberVipActivity.class);
            vip.putExtra("kfNumber", "kefusj0");
            startActivity(vip);
            // Marks the result so the caller can tell that the VIP page was already started.
            data.putExtra("vipAlreadyOpened", true);
        }
        // Only a successful login sets RESULT_OK; leaving the page any other way keeps the
        // activity's default result.
        setResult(RESULT_OK, data);
        finish();
    }
}

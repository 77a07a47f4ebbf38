package com.jalbedor.login.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.jalbedor.login.ui.bean.UserBean;

/**
 * 账号与会员信息的本地存储（独立的 SharedPreferences 文件）
 */
public class SharedPUtils {

    private static final String FILE_NAME = "jalbedor_login";

    private static final String KEY_USER_SUCCESS = "userSuccess";
    private static final String KEY_USER_LOGIN = "userLogin";
    private static final String KEY_IS_VIP = "isVip";
    private static final String KEY_IS_VIP_LIFE = "isVipLife";
    private static final String KEY_VIP_EXPIRE = "vipExpire";
    private static final String KEY_VIP_NAME = "vipName";

    /** The application's preferences, so a null caller context works (MusicsFragment passes getActivity()). */
    private static SharedPreferences sp(Context context) {
        return Utils.getApp().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** 是否已登录 */
    public static boolean getUserSuccess(Context context) {
        return sp(context).getBoolean(KEY_USER_SUCCESS, false);
    }

    public static void setUserSuccess(Context context, boolean success) {
        sp(context).edit().putBoolean(KEY_USER_SUCCESS, success).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    /** 已登录的用户，没有时为 null */
    public static UserBean.User getUserLogin(Context context) {
        String json = sp(context).getString(KEY_USER_LOGIN, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GsonUtils.fromJson(json, UserBean.User.class);
    }

    public static void setUserLogin(Context context, UserBean.User user) {
        sp(context).edit().putString(KEY_USER_LOGIN, GsonUtils.toJson(user)).apply();
    }

    public static boolean getIsVip(Context context) {
        return sp(context).getBoolean(KEY_IS_VIP, false);
    }

    public static void setIsVip(Context context, boolean isVip) {
        sp(context).edit().putBoolean(KEY_IS_VIP, isVip).apply();
    }

    /** 终身会员 */
    public static void setIsVipLife(Context context, boolean isVipLife) {
        sp(context).edit().putBoolean(KEY_IS_VIP_LIFE, isVipLife).apply();
    }

    /** 会员到期时间（yyyy-MM-dd HH:mm:ss），没有时为空 */
    public static String getVipExpire(Context context) {
        return sp(context).getString(KEY_VIP_EXPIRE, "");
    }

    public static void setVipExpire(Context context, String vipExpire) {
        sp(context).edit().putString(KEY_VIP_EXPIRE, vipExpire).apply();
    }

    public static void setVipName(Context context, String vipName) {
        sp(context).edit().putString(KEY_VIP_NAME, vipName).apply();
    }
}

// Stand-in for outside code that no registry serves: the app maker's own library's account
// calls. Accounts (phone and password) are kept on the device; billing always answers unpaid.
package com.xinqidian.adcommon.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

public class UserUtil {

    private static SharedPreferences accounts() {
        return RomUtils.getContext().getSharedPreferences("adcommon_accounts", Context.MODE_PRIVATE);
    }

    private static void logIn(String phone, String password) {
        RomUtils.setPhone(phone);
        RomUtils.setPassword(password);
    }

    public static void regist1(String phone, String password, CallBack callBack, Dialog loading) {
        loading.show();
        if (accounts().contains(phone)) {
            loading.dismiss();
            ToastUtils.show("该手机号已注册，请直接登录");
            callBack.onFail();
            return;
        }
        accounts().edit().putString(phone, password).apply();
        logIn(phone, password);
        loading.dismiss();
        callBack.onSuccess();
    }

    public static void login1(String phone, String password, LoginCallBack callBack, Dialog loading) {
        loading.show();
        String saved = accounts().getString(phone, null);
        loading.dismiss();
        if (saved == null) {
            callBack.noRegist();
        } else if (!saved.equals(password)) {
            ToastUtils.show("密码错误");
            callBack.onFail();
        } else {
            logIn(phone, password);
            callBack.onSuccess();
        }
    }

    public static void exitLogin() {
        logIn("", "");
    }

    /**
     * Removes the logged-in account and logs out.
     */
    public static void UserClean(CallBack callBack) {
        if (!RomUtils.isLogin()) {
            callBack.loginFial();
            return;
        }
        accounts().edit().remove(RomUtils.getPhone()).apply();
        exitLogin();
        callBack.onSuccess();
    }

    public static void getUserInfoCallBack(UserinfoCallBack callBack) {
        if (RomUtils.isLogin()) {
            String phone = RomUtils.getPhone();
            callBack.getUserInfo(new UserModel.DataBean(phone, phone, 0, ""));
        }
    }

    /**
     * WeChat sign-in cannot happen here, so there is no WeChat user to hand on.
     */
    public static void getWxUserInfoCallBack(WxUserinfoCallBack callBack) {
    }

    public static void alipayOrder(String planName, String price, int months, Activity activity, CallBack callBack) {
        order(callBack);
    }

    public static void wxOrder(String planName, String price, int months, Activity activity, CallBack callBack) {
        order(callBack);
    }

    // Billing stand-in: no payment can be made, so every order stays unpaid.
    private static void order(CallBack callBack) {
        if (!RomUtils.isLogin()) {
            callBack.loginFial();
            return;
        }
        ToastUtils.show("支付暂不可用");
        callBack.onFail();
    }

    public interface CallBack {
        void onSuccess();

        void onFail();

        void loginFial();
    }

    public interface LoginCallBack {
        void noRegist();

        void onSuccess();

        void onFail();

        void loginFial();
    }

    public interface UserinfoCallBack {
        void getUserInfo(UserModel.DataBean userModel);
    }

    public interface WxUserinfoCallBack {
        void getWxUserInfo(WxUserModel.DataBean userModel);
    }
}

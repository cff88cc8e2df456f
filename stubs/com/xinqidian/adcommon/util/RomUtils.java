// Stand-in for outside code that no registry serves: the app maker's own library (settings,
// trial count, sign-in state, VIP). Kept in the app's SharedPreferences.
package com.xinqidian.adcommon.util;

import android.content.Context;
import android.content.SharedPreferences;

public class RomUtils {
    private static final int FREE_USES = 3;

    private static Context context;

    /**
     * Called by the application class at start.
     */
    public static void init(Context context) {
        RomUtils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("adcommon", Context.MODE_PRIVATE);
    }

    /**
     * Billing stand-in: nothing can be bought here, so no one is VIP.
     */
    public static boolean isVip() {
        return false;
    }

    public static int getFreeCount() {
        return prefs().getInt("freeCount", FREE_USES);
    }

    public static void setFreeCount(int count) {
        prefs().edit().putInt("freeCount", count).apply();
    }

    public static boolean isLogin() {
        return getPhone().length() > 0;
    }

    /**
     * WeChat sign-in cannot happen here.
     */
    public static boolean isWxLogin() {
        return false;
    }

    public static String getPhone() {
        return prefs().getString("phone", "");
    }

    public static void setPhone(String phone) {
        prefs().edit().putString("phone", phone).apply();
    }

    public static void setPassword(String password) {
        prefs().edit().putString("password", password).apply();
    }

    // No price is configured, so the screens show their own.
    public static String getForeverPrice() {
        return "";
    }

    public static String getYearPrice() {
        return "";
    }

    public static String getMonthPrice() {
        return "";
    }
}

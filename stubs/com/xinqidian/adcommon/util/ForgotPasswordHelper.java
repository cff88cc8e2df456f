// Stand-in for outside code that no registry serves: the app maker's own library's
// forgot-password helper.
package com.xinqidian.adcommon.util;

import android.app.AlertDialog;
import android.content.Context;

public class ForgotPasswordHelper {
    private final Context context;

    public ForgotPasswordHelper(Context context) {
        this.context = context;
    }

    public void open() {
        new AlertDialog.Builder(context)
                .setTitle("找回密码")
                .setMessage("请联系客服，提供注册时的手机号，核实后客服会为您重置密码。")
                .setPositiveButton("知道了", null)
                .show();
    }
}

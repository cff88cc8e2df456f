// Stand-in for outside code that no registry serves: the app maker's own library's
// customer-service dialog.
package com.xinqidian.adcommon.util;

import android.app.AlertDialog;
import android.content.Context;

public class ServiceDialog {
    private final AlertDialog dialog;

    public ServiceDialog(Context context) {
        dialog = new AlertDialog.Builder(context)
                .setTitle("联系客服")
                .setMessage("如有问题，请在“意见反馈”中留言并留下联系方式，客服会尽快回复您。")
                .setPositiveButton("知道了", null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}

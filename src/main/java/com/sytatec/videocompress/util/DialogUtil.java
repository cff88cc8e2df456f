package com.sytatec.videocompress.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.xinqidian.adcommon.util.ToastUtils;

import java.util.Locale;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

public class DialogUtil {

    /**
     * Shows a horizontal progress dialog (0-100). Its cancel button stops the running ffmpeg
     * command, which makes the subscriber's onCancel run.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCanceledOnTouchOutside(false);
        // A dialog shown without a message drops its message panel; the callers' setMessage needs it.
        dialog.setMessage("");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RxFFmpegInvoke.getInstance().exit();
            }
        });
        dialog.show();
        return dialog;
    }

    public static void showResultDialog(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Elapsed time in microseconds as the result title, e.g. 2350000 gives "耗时：2.35秒".
     * The boolean is not used: every caller passes false.
     */
    public static String formatTime(long microseconds, boolean unused) {
        return String.format(Locale.CHINA, "耗时：%.2f秒", microseconds / 1000000.0);
    }

    //打开应用市场中该包名的详情页
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show("未安装应用市场");
        }
    }

    //服务器的到期时间只取日期部分，如 "2025-06-30 12:00:00" -> "2025-06-30"
    public static String formatExpireDate(String time) {
        return time.split(" ")[0];
    }
}

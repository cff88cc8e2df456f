/*
 * Gives a window a solid black status bar drawn by the window itself.
 */
package com.sytatec.videocompress.util;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    //状态栏统一为黑色，内容布局仍在状态栏下方
    public static void setStatusBar(Window window) {
        // The translucent flag has to be cleared and the draw flag set, or setStatusBarColor has
        // no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
    }
}

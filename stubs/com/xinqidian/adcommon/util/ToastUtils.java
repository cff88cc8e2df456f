// Stand-in for outside code that no registry serves: the app maker's own library's toast helper.
package com.xinqidian.adcommon.util;

import android.widget.Toast;

public class ToastUtils {

    public static void show(String text) {
        Toast.makeText(RomUtils.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}

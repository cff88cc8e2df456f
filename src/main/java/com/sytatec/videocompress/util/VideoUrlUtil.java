package com.sytatec.videocompress.util;

import android.net.Uri;

import java.io.File;

public class VideoUrlUtil {

    //本地文件路径转为播放器使用的 file:// 地址
    public static String getUrl(String path) {
        return Uri.fromFile(new File(path)).toString();
    }
}

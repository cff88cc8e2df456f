package com.sytatec.videocompress.util;

import java.util.Locale;

public class TimeUtils {

    //秒数转 "HH:mm:ss"，既用于显示也作为 ffmpeg 的 -ss/-to 参数
    public static String formatTime(int seconds) {
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}

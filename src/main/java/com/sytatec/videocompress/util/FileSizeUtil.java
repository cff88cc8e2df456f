/*
 * Formats byte counts for display, dividing by 1024 while the value is at least 1024, up to GB.
 */
package com.sytatec.videocompress.util;

import java.util.Locale;

public class FileSizeUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    //字节数转为带两位小数的大小，如 1310720 -> "1.25MB"
    public static String formatFileSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // Stops at GB, so 2 TB shows as "2048.00GB". Values under 1024 stay in B, e.g. 500 gives
        // "500.00B".
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.CHINA, "%.2f%s", size, UNITS[unit]);
    }
}

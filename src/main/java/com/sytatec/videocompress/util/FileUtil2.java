package com.sytatec.videocompress.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sytatec.videocompress.b.StringTriple;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's folders on external storage and the file and duration helpers the screens use.
 */
public class FileUtil2 {

    //应用在外部存储上的文件夹，以 "/" 结尾，调用方直接拼接文件名
    public static final String PATH = Environment.getExternalStorageDirectory() + "/VideoCompress/";

    //所有作品的输出目录，"我的作品"列出其中的文件；AdApplcation 启动时创建
    public static final String OUTPUT_DIR = PATH + "output/";

    /**
     * Reads the device's videos from the MediaStore: path, formatted size and "mm:ss" duration.
     * No rows or a null cursor give an empty list.
     */
    public static List<StringTriple> loadVideos(Context context) {
        List<StringTriple> videos = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor == null) {
            return videos;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                videos.add(new StringTriple(path, FileSizeUtil.formatFileSize(size), formatTime(duration)));
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    /**
     * The duration in ms as text. An unreadable file throws IllegalArgumentException from
     * setDataSource; a file without the key gives null.
     */
    public static String getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //毫秒文本转 "mm:ss"；null 或非数字抛 NumberFormatException（属于 IllegalArgumentException）
    public static String formatDuration(String ms) {
        return formatTime(Long.parseLong(ms));
    }

    public static long getVideoDuration(String path) {
        return Long.parseLong(getDuration(path));
    }

    /**
     * Milliseconds as "mm:ss". Minutes are not wrapped at 60 (75 minutes gives "75:00"), since
     * the screens read the first field as minutes and the second as seconds.
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    //路径为空或文件不存在时什么也不做
    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    //最后一个 "." 之后的文字
    public static String getFileExtension(String name) {
        return name.substring(name.lastIndexOf(".") + 1);
    }

    /**
     * Renames the file within its folder. newName is the whole new file name with extension.
     * Returns 0 renamed, 3 empty name (nothing before the extension), 4 name unchanged,
     * 5 a file of that name exists, 1 the rename failed.
     */
    public static int renameFile(String path, String newName) {
        String baseName = newName.contains(".") ? newName.substring(0, newName.lastIndexOf(".")) : newName;
        if (TextUtils.isEmpty(baseName.trim())) {
            return 3;
        }
        File file = new File(path);
        if (newName.equals(file.getName())) {
            return 4;
        }
        File target = new File(file.getParentFile(), newName);
        if (target.exists()) {
            return 5;
        }
        return file.renameTo(target) ? 0 : 1;
    }
}

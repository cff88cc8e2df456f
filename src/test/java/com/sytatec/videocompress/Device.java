/*
 * Static test helpers, with no instances. makeVideo writes a real clip by running ffmpeg on the
 * host, and registerMetadata copies ffprobe's readings into Robolectric's MediaMetadataRetriever
 * shadow; both start their processes through run, so ffmpeg and ffprobe must be on the path.
 * mediaStore installs MediaStoreVideos under the MediaStore authority, and tests add its rows one
 * file at a time. MediaScan replaces MediaScannerConnection.scanFile with one that calls back at
 * once, and waitFor drives the main looper so that work posted from other threads runs inside a
 * test.
 */
package com.sytatec.videocompress;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device facts the host gives the app in tests: videos made with Debian's ffmpeg, their
 * metadata for MediaMetadataRetriever, the MediaStore rows, and a media scan that completes.
 */
public final class Device {

    private Device() {
    }

    /** A test-pattern video of the given size and length, made with ffmpeg, with its metadata registered. */
    public static File makeVideo(File file, int width, int height, int seconds) throws Exception {
        // Parent folders are made first so the output path can be written. -y overwrites an
        // existing file, and the lavfi testsrc source renders a test pattern at 10 frames per
        // second for the given number of seconds.
        file.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=10",
                "-pix_fmt", "yuv420p", file.getPath());
        // Metadata is read back from the written file, so the registered values are what ffmpeg
        // produced, not the values requested.
        registerMetadata(file);
        return file;
    }

    /** Registers what ffprobe reads of a file with MediaMetadataRetriever's shadow. */
    public static void registerMetadata(File file) throws Exception {
        Map<String, String> probe = probe(file);
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe.get("width"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe.get("height"));
        // ffprobe reports seconds as a decimal, which become whole milliseconds, truncated:
        // 2.000000 becomes 2000. A missing duration key makes parseDouble throw.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf((long) (Double.parseDouble(probe.get("duration")) * 1000)));
    }

    /** ffprobe's width, height, duration (s) and format_name of a file. */
    public static Map<String, String> probe(File file) throws Exception {
        Map<String, String> values = new HashMap<>();
        // default=nw=1 prints bare key=value lines, such as width=320, without section wrappers.
        String out = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration,format_name", "-of", "default=nw=1", file.getPath());
        for (String line : out.split("\n")) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' or an empty key; a repeated key keeps its last value.
            if (eq > 0) {
                values.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
        }
        return values;
    }

    private static String run(String... command) throws IOException, InterruptedException {
        // Standard error is merged into the output, so an error message ends up in the exception
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the process
        // while the test waits for it.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit becomes an IOException that names the command and carries its output.
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out);
        }
        return out;
    }

    /** Runs the main looper until the condition holds (work posted from ffmpeg's thread). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 seconds with an AssertionError. The condition is checked first, so one
        // that already holds returns without idling the looper.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives the background thread time to run; idling then runs whatever it has
            // posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's MediaStore video table, served through the content resolver. */
    public static MediaStoreVideos mediaStore() {
        // Robolectric creates the provider and registers it under MediaStore.AUTHORITY, so content
        // resolver queries on media URIs reach it; the instance returned is the one tests add rows
        // to.
        return Robolectric.setupContentProvider(MediaStoreVideos.class, MediaStore.AUTHORITY);
    }

    public static class MediaStoreVideos extends ContentProvider {
        /**
         * One entry per added video, in the order added: path, size in bytes and duration in ms,
         * matching the cursor's three columns.
         */
        private final List<Object[]> rows = new ArrayList<>();

        public void add(File video) throws Exception {
            // The duration is probed again from the file and truncated to milliseconds in the same
            // way as in registerMetadata.
            rows.add(new Object[]{video.getPath(), video.length(),
                    (long) (Double.parseDouble(probe(video).get("duration")) * 1000)});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the URI, projection, selection, arguments and sort order: every query returns
         * all rows, in the order added, with the data, size and duration columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write operations change nothing: insert returns null, and delete and update report
         * zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's media scan: it completes, where Robolectric's only records the path. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScan {
        @Implementation
        public static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                    MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back synchronously, once for each path and in order, with a file URI for that
            // path; when callback is null nothing is reported.
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, Uri.fromFile(new File(path)));
                }
            }
        }
    }
}

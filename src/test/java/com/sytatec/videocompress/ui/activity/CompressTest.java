/*
 * Robolectric tests of CompressActivity, the screen that offers lower output heights for a video
 * and runs the compression job. Each test opens the screen through open, which builds it from an
 * Intent with path, timeLong and size extras and records the controller so tearDown destroys it.
 * openBroken feeds the screen a file of zero bytes whose size comes only from the metadata shadow,
 * so estimates can be checked without a real video and any job on it fails; noisyClip renders a
 * real clip with the ffmpeg binary for jobs that must succeed. The RomUtils free-use counter is
 * read at the end: a finished job takes it from 3 to 2, while a failed or abandoned one leaves it
 * at 3.
 */
package com.sytatec.videocompress.ui.activity;

import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sytatec.videocompress.Device;
import com.sytatec.videocompress.MainActivity;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.FileUtil2;
import com.xinqidian.adcommon.util.RomUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MediaScan.class)
public class CompressTest {
    /**
     * Every controller built by open, in order. tearDown destroys each one, so a test that
     * destroys a controller itself must first take it out of this list, as
     * leavingTheScreenStopsTheRunningJob does.
     */
    private final List<ActivityController<CompressActivity>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<CompressActivity> c : controllers) c.destroy();
    }

    /**
     * The size extra is always 1.25MB here. The saving percentages still follow the file's real
     * length, as the 3 GiB case shows with the same extra.
     */
    private CompressActivity open(File video, String timeLong) {
        ActivityController<CompressActivity> c = Robolectric.buildActivity(CompressActivity.class, new Intent()
                .putExtra("path", video.getPath()).putExtra("timeLong", timeLong).putExtra("size", "1.25MB")).setup();
        controllers.add(c);
        return c.get();
    }

    /** 1285 KB of zero bytes registered as a 16:9 video of the given height, 10 s: (1285-160)*8/10 = 900 kbit/s. */
    private CompressActivity openBroken(String name, int height) throws Exception {
        return openBroken(name, height, 1285 * 1024, "00:10");
    }

    /**
     * setLength makes a file of the given length with no real frames. The width is registered as
     * height*16/9 with integer division: 1280 for height 720, and 426 for height 240 because
     * 426.67 is truncated.
     */
    private CompressActivity openBroken(String name, int height, long bytes, String timeLong) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(bytes);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_VIDEO_WIDTH, "" + height * 16 / 9);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_VIDEO_HEIGHT, "" + height);
        return open(file, timeLong);
    }

    /** A noisy source (about 2.3 Mbit/s), as a camera's video is. */
    private static File noisyClip(int seconds) throws Exception {
        // The path is always the same, so each call replaces the clip left by an earlier test in
        // the sandbox; -y lets ffmpeg overwrite it.
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        video.getParentFile().mkdirs();
        // A non-zero exit code means ffmpeg is missing or failed, and the test then stops here
        // rather than inside the activity.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=640x480:rate=10,noise=alls=20:allf=t", "-pix_fmt", "yuv420p", video.getPath())
                .inheritIO().start().waitFor());
        // The retriever is Robolectric's shadow, which only answers for paths whose metadata was
        // added, so the clip is registered with it here.
        Device.registerMetadata(video);
        return video;
    }

    /** Each row as the user reads it: height, value, percent saved. */
    private static String[] rows(RecyclerView list) {
        // A fresh holder is created and bound for each position instead of reading laid-out
        // children, so this also works on a dialog list that was never measured. View type 0 is
        // passed for every row, so this assumes a single row layout.
        RecyclerView.Adapter adapter = list.getAdapter();
        String[] rows = new String[adapter.getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            rows[i] = ((TextView) v.findViewById(R.id.height)).getText() + " " + ((TextView) v.findViewById(R.id.value)).getText()
                    + " " + ((TextView) v.findViewById(R.id.percent)).getText();
        }
        return rows;
    }

    @Test
    public void compressesToTheHeightPickedInTheDialog() throws Exception {
        // A 640x480 clip offers only the lower heights 240 and 360, hence two rows; position 1 is
        // 360.
        CompressActivity activity = open(noisyClip(2), "00:02");
        activity.findViewById(R.id.fbl_rl).performClick();
        // Runs the posted work that shows the dialog before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.list_rv);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Picking a row closes the dialog and copies the chosen height into the label.
        assertFalse(dialog.isShowing());
        assertEquals("360", ((TextView) activity.findViewById(R.id.fbl_tv)).getText().toString());

        // The job finishes asynchronously. The test waits for the completion toast before probing
        // the output, which is named after the source with @360P added.
        activity.findViewById(R.id.cut).performClick();
        Device.waitFor(() -> "制作完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("360", Device.probe(new File(FileUtil2.OUTPUT_DIR + "clip@360P.mp4")).get("height"));
        // After success the screen goes on to MainActivity and one free use is spent.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, RomUtils.getFreeCount());
    }

    @Test
    public void listsHoldOnlyLowerHeightsWithCappedRatesSizesAndSavings() throws Exception {
        CompressActivity activity = openBroken("hd.mp4", 720);
        RecyclerView rv = activity.findViewById(R.id.rv);
        // When lower heights exist, the list is shown and the empty view is hidden.
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wrong).getVisibility());
        // Rates 400/800/1200 capped from the end: 1200 > 900 -> 720, 800 > 720 -> 576, 400 stays.
        // Size KB = 10*rate/8 + 160; saved = 100 - size*100/1285.
        assertArrayEquals(new String[]{"240P 660 节省49%", "360P 880 节省32%", "480P 1060 节省18%"}, rows(rv));
        // The dialog lists the same heights, but its value column is the capped rate rather than
        // the size. For example, 576 kbit/s over 10 s is 576*10/8 = 720 KB; adding 160 gives the
        // 880 shown in the main list.
        activity.findViewById(R.id.fbl_rl).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_rv);
        assertArrayEquals(new String[]{"240P 400 节省49%", "360P 576 节省32%", "480P 720 节省18%"}, rows(list));

        // 240 is the lowest height, so nothing below it can be offered. The list is hidden, the
        // empty view shows, and cut opens no dialog at all.
        CompressActivity lowest = openBroken("low.mp4", 240);
        assertEquals(View.GONE, lowest.findViewById(R.id.rv).getVisibility());
        assertEquals(View.VISIBLE, lowest.findViewById(R.id.wrong).getVisibility());
        lowest.findViewById(R.id.cut).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingTheScreenStopsTheRunningJob() throws Exception {
        // A 6 s clip, so the job is still running when the screen closes.
        CompressActivity activity = open(noisyClip(6), "00:06");
        activity.findViewById(R.id.cut).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // back closes the progress dialog
        // Removed from the list first so that tearDown does not destroy it a second time.
        controllers.remove(0).destroy();
        for (int i = 0; i < 250; i++) { // 5 s, longer than the whole job takes
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No toast appears after the screen is gone, neither for completion nor for an error, and
        // the free count stays at 3.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(3, RomUtils.getFreeCount());
    }

    @Test
    public void estimatesHoldForASourceUnderOneSecondOrOver2GB() throws Exception {
        // A 00:00 duration still yields three rows, so a zero-second source does not drop the
        // estimates.
        assertEquals(3, openBroken("short.mp4", 720, 1285 * 1024, "00:00").<RecyclerView>findViewById(R.id.rv).getAdapter().getItemCount());
        // 3L << 30 is 3 GiB, past the int range. The implied source rate is so high that no cap
        // applies, so the sizes are 10*rate/8+160 for rates 400, 800 and 1200, giving 660, 1160
        // and 1660 KB. Each is a negligible share of the source and shows as 100% saved.
        RecyclerView rv = openBroken("huge.mp4", 720, 3L << 30, "00:10").findViewById(R.id.rv);
        assertArrayEquals(new String[]{"240P 660 节省100%", "360P 1160 节省100%", "480P 1660 节省100%"}, rows(rv));
    }

    @Test
    public void withNoFreeUseLeftCutOffersVipAndRunsNothing() throws Exception {
        // With zero free uses, cut must show only the subscription dialog and no progress dialog.
        RomUtils.setFreeCount(0);
        CompressActivity activity = openBroken("hd.mp4", 720);
        activity.findViewById(R.id.cut).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("会员订阅", shadowOf(dialog).getTitle().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The positive button leads to VipActivity1. No output is written and the counter stays at
        // 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VipActivity1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(FileUtil2.OUTPUT_DIR + "hd@240P.mp4").exists());
        assertEquals(0, RomUtils.getFreeCount());
    }

    @Test
    public void brokenInputEndsInTheErrorDialog() throws Exception {
        // The zero-byte file passes the screen's checks, but the job itself fails on it.
        CompressActivity activity = openBroken("hd.mp4", 720);
        activity.findViewById(R.id.cut).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // A new alert replacing the progress dialog marks the end of the job.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertFalse(progress.isShowing());
        // The error dialog's message starts with a fixed prefix. The screen stays open and no free
        // use is spent.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("出错了"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, RomUtils.getFreeCount());
    }
}

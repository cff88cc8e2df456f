/*
 * Robolectric tests of the crop screen CutActivity and of TestAty, which in these tests writes a
 * watermarked copy. Both are opened with path and timeLong extras on a real 320x240, two-second
 * clip. open builds the chosen screen, lets the main looper run for 200 ms so the preview can set
 * up, and returns the crop overlay, which is the second child of the video view. cut clicks the
 * cut button, waits for the completion toast and the start of MainActivity, then probes the named
 * output. controller and activity are shared between these helpers and each test.
 */
package com.sytatec.videocompress.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sytatec.videocompress.Device;
import com.sytatec.videocompress.MainActivity;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.FileUtil2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MediaScan.class)
public class CropTest {
    /**
     * Whichever screen open built last. A test that destroys it itself sets it to null so that
     * tearDown skips it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** Opens the screen as SelectVideoActivity does and waits for its crop overlay. */
    private View open(Class<? extends Activity> screen) throws Exception {
        File video = Device.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 320, 240, 2);
        controller = Robolectric.buildActivity(screen,
                new Intent().putExtra("path", video.getPath()).putExtra("timeLong", "00:02")).setup();
        activity = controller.get();
        // Lets posted work on the main looper run for 200 ms of looper time before the overlay is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ((ViewGroup) activity.findViewById(R.id.video_view)).getChildAt(1);
    }

    /** Clicks "cut", waits for the finished job and returns ffprobe's facts of the output. */
    private Map<String, String> cut(String name) throws Exception {
        // Clears the last toast so a second cut in the same test waits for its own completion
        // toast, not the first one's.
        ShadowToast.reset();
        activity.findViewById(R.id.cut).performClick();
        Device.waitFor(() -> "制作完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return Device.probe(new File(FileUtil2.OUTPUT_DIR + name));
    }

    @Test
    public void squarePresetGivesASquareVideo() throws Exception {
        View overlay = open(CutActivity.class);
        // The overlay is laid out at the source's 320x240.
        assertEquals(320, overlay.getWidth());
        assertEquals(240, overlay.getHeight());
        RecyclerView presets = activity.findViewById(R.id.rv);
        // Preset 1 crops to a square on the shorter side, 240x240.
        presets.findViewHolderForAdapterPosition(1).itemView.performClick();
        Map<String, String> probe = cut("clip@剪切.mp4");
        assertEquals("240", probe.get("width"));
        assertEquals("240", probe.get("height"));
        // A second crop of the same video replaces the first one's output.
        presets.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Preset 3 keeps the full 320 width, and it writes to the same file name as the first cut.
        assertEquals("320", cut("clip@剪切.mp4").get("width"));
    }

    @Test
    public void closingWhileAPreviewUpdateIsQueuedDoesNotCrash() throws Exception {
        // Each screen is opened, left for 600 ms of real time, destroyed, and only then is the
        // main looper run. Any message the background thread posted is therefore handled after
        // destroy, and the test passes if that throws nothing.
        for (Class<? extends Activity> screen : Arrays.asList(CutActivity.class, TestAty.class)) {
            open(screen);
            Thread.sleep(600); // the polling thread posts an update of a position past 0
            controller.destroy();
            // Cleared so the next pass of the loop and tearDown do not destroy it again.
            controller = null;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cornerDragChangesTheCrop() throws Exception {
        View overlay = open(CutActivity.class);
        long t = SystemClock.uptimeMillis();
        // Grabbing the top-left corner at (2,2) and dropping it at (80,60) moves that corner,
        // leaving a crop of 320-80 = 240 by 240-60 = 180.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
        Map<String, String> probe = cut("clip@剪切.mp4");
        assertEquals("240", probe.get("width"));
        assertEquals("180", probe.get("height"));
    }

    @Test
    public void watermarkTrialKeepsTheSourceSize() throws Exception {
        // A 32x32 red PNG is written at this path before TestAty opens; a non-zero exit code from
        // ffmpeg stops the test.
        File png = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/666.png");
        png.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=red:size=32x32",
                "-frames:v", "1", png.getPath()).inheritIO().start().waitFor());
        open(TestAty.class);
        // The watermarked output keeps the source's 320x240.
        Map<String, String> probe = cut("clip@加水印.mp4");
        assertEquals("320", probe.get("width"));
        assertEquals("240", probe.get("height"));
    }
}

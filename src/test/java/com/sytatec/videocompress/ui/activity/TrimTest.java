package com.sytatec.videocompress.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sytatec.videocompress.Device;
import com.sytatec.videocompress.MainActivity;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.FileUtil2;
import com.xinqidian.adcommon.util.RomUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MediaScan.class)
public class TrimTest {
    private ActivityController<VideoCutCompressActivity> controller;
    private VideoCutCompressActivity activity;
    private File video;
    /**
     * Every run writes this fixed name, whichever mode is used.
     */
    private final File out = new File(FileUtil2.OUTPUT_DIR + "clip@裁剪.mp4");

    @Before
    public void setUp() throws Exception {
        out.delete(); // OUTPUT_DIR is fixed by the first test of the sandbox
        video = Device.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 320, 240, 10);
        controller = Robolectric.buildActivity(VideoCutCompressActivity.class,
                new Intent().putExtra("path", video.getPath())).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** Drags a handle of the 10 s trim bar from one time (s) to another, as a finger does. */
    private void drag(double fromSec, double toSec) {
        View bar = activity.findViewById(R.id.edit_view);
        // Handles are 8 dp wide, and their centres span from handle/2 to width - handle/2. For
        // example, on a 1000 px bar at density 1, 3.1 s maps to 4 + 992*3.1/10 = 311.52 px.
        float handle = 8 * bar.getResources().getDisplayMetrics().density;
        float from = (float) (handle / 2 + (bar.getWidth() - handle) * fromSec / 10);
        float to = (float) (handle / 2 + (bar.getWidth() - handle) * toSec / 10);
        long t = SystemClock.uptimeMillis();
        // Down, move and up at a fixed y of 30, each 10 ms apart, form one drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 30, 0));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks "cut", waits for the finished job and returns the output's real duration (s). */
    private double cut() throws Exception {
        activity.findViewById(R.id.cut).performClick();
        Device.waitFor(() -> "制作完成".equals(ShadowToast.getTextOfLatestToast()));
        return Double.parseDouble(Device.probe(out).get("duration"));
    }

    @Test
    public void keepsTheDraggedRange() throws Exception {
        // Moves the start handle to 3.1 s and the end handle to 7.1 s. The labels show whole
        // seconds, 3 and 7, giving a 4 s selection.
        drag(0, 3.1);
        drag(10, 7.1);
        assertEquals("00:00:03", text(R.id.start_time));
        assertEquals("00:00:07", text(R.id.end_time));
        assertEquals("已选:00:00:04", text(R.id.select_time));
        assertEquals(4, cut(), 1);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, RomUtils.getFreeCount());
    }

    @Test
    public void segmentModeRemovesTheMiddleAndCleansUp() throws Exception {
        drag(0, 3.1);
        drag(10, 7.1);
        // Segment mode removes the span from 3 to 7 and keeps 10 - 4 = 6 s.
        activity.findViewById(R.id.cut_type2).performClick();
        assertEquals("已选:00:00:06", text(R.id.select_time));
        assertEquals(6, cut(), 1);
        // No dialog stays open, and the two temporary halves and the Cam01.txt list are deleted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        assertFalse(new File(video.getParent(), "clip@裁剪1.mp4").exists());
        assertFalse(new File(video.getParent(), "clip@裁剪2.mp4").exists());
        assertFalse(new File(FileUtil2.PATH + "Cam01.txt").exists());
    }

    @Test
    public void closingWhileAPreviewUpdateIsQueuedDoesNotCrash() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // played past the selection's end
        Thread.sleep(600); // the polling thread posts an update that pauses the player
        controller.destroy();
        // Cleared so that tearDown does not destroy it again.
        controller = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removingARangeAtAnEndKeepsTheRest() throws Exception {
        activity.findViewById(R.id.cut_type2).performClick();
        // In segment mode, moving the end handle to 3.1 s selects 0 to 3 s, so removing it keeps 7
        // s.
        drag(10, 3.1);
        assertEquals(7, cut(), 1);
    }

    @Test
    public void wholeRangeRemovesNothingAndKeepsTheWholeVideo() throws Exception {
        activity.findViewById(R.id.cut_type2).performClick();
        // Removing the whole video is refused with a toast, with no progress dialog and no output.
        activity.findViewById(R.id.cut).performClick();
        assertEquals("请选择需要剪辑的内容", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(out.exists());
        // Back in range mode, the full 10 s selection is kept.
        activity.findViewById(R.id.cut_type1).performClick();
        assertEquals("已选:00:00:10", text(R.id.select_time));
        assertEquals(10, cut(), 1);
    }
}

/*
 * Robolectric tests of FormatConversionActivity, which converts a video to another container
 * chosen from a row of format tabs. open destroys any earlier controller before building a new one
 * from a path extra, so only one screen is live at a time and tearDown only needs to destroy the
 * last. Real clips come from Device.makeVideo, and results are checked through Device.probe. A
 * finished conversion starts MainActivity and takes a free use; a cancelled one leaves the counter
 * at 3 and removes its partial output.
 */
package com.sytatec.videocompress.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MediaScan.class)
public class ConvertTest {
    /**
     * The single live screen. open and tearDown destroy it, and convertsToMkv assigns it directly.
     */
    private ActivityController<FormatConversionActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    private FormatConversionActivity open(String path) {
        if (controller != null) controller.destroy();
        controller = Robolectric.buildActivity(FormatConversionActivity.class, new Intent().putExtra("path", path)).setup();
        return controller.get();
    }

    @Test
    public void convertsToMkv() throws Exception {
        // A 2 s 320x240 mp4, so the default target is the second tab, which produces a .mkv file.
        File video = Device.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 320, 240, 2);
        controller = Robolectric.buildActivity(FormatConversionActivity.class,
                new Intent().putExtra("path", video.getPath())).setup();
        FormatConversionActivity activity = controller.get();
        activity.findViewById(R.id.cut).performClick();
        // Output names are the source's base name, then @, the conversion label and the target
        // extension.
        final File out = new File(FileUtil2.OUTPUT_DIR + "clip@格式转换.mkv");
        Device.waitFor(() -> "制作完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(out.length() > 0);
        // The probed format_name shows that the container itself changed, not just the extension.
        assertEquals("matroska,webm", Device.probe(out).get("format_name"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, RomUtils.getFreeCount());
    }

    @Test
    public void sourceFormatTabIsHiddenAndTheDefaultIsAnotherFormat() {
        String dir = Environment.getExternalStorageDirectory() + "/DCIM/";
        FormatConversionActivity activity = open(dir + "a.mp4");
        // The tabs in order: an mp4 source hides the first, an mkv the second and a .MOV the
        // third, so the extension check ignores case.
        int[] tabs = {R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, activity.findViewById(tabs[i]).getVisibility());
        }
        // The default choice is marked by its btn_bg background, and it is the first tab that
        // stays visible.
        assertEquals(R.drawable.btn_bg, shadowOf(activity.findViewById(R.id.text2).getBackground()).getCreatedFromResId());
        // These paths are never created; the tab choice comes from the file name alone.
        activity = open(dir + "b.mkv");
        assertEquals(View.GONE, activity.findViewById(R.id.text2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text1).getVisibility());
        assertEquals(R.drawable.btn_bg, shadowOf(activity.findViewById(R.id.text1).getBackground()).getCreatedFromResId());
        activity = open(dir + "c.MOV");
        assertEquals(View.GONE, activity.findViewById(R.id.text3).getVisibility());
        assertEquals(R.drawable.btn_bg, shadowOf(activity.findViewById(R.id.text1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void cancelStopsTheRunAndDeletesThePartialOutput() throws Exception {
        // A 20 s 1280x720 clip keeps the job running long enough to cancel it midway.
        File video = Device.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/long.mkv"), 1280, 720, 20);
        FormatConversionActivity activity = open(video.getPath());
        activity.findViewById(R.id.cut).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // An mkv source converts to mp4 by default.
        final File out = new File(FileUtil2.OUTPUT_DIR + "long@格式转换.mp4");
        // Waiting until the output exists makes sure the cancel below hits a job that has already
        // started writing.
        Device.waitFor(out::exists);
        // The elapsed time that each progress step sets shows under the bar.
        TextView message = progress.findViewById(android.R.id.message);
        Device.waitFor(() -> message.getText().toString().matches("已处理\\d+\\.\\d\\d秒"));
        assertTrue(message.isShown());
        // The negative button of the progress dialog cancels the run, and a new alert then
        // replaces it.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertFalse(progress.isShowing());
        assertEquals("已取消", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The partial file is gone, no next screen starts and no free use is spent.
        assertFalse(out.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, RomUtils.getFreeCount());
    }
}

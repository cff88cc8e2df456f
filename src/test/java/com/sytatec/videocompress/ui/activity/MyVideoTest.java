/*
 * Robolectric tests of MyVideo, which lists the files in FileUtil2.OUTPUT_DIR and lets the user
 * play, rename, share and delete them. setUp empties that folder and leaves a real two-second clip
 * plus an empty taken.mp4. open waits for the adapter, which arrives after setup, and then layout
 * measures the list at 1080x1920 so that rows exist as children. menu long-presses the first row
 * and returns the root of its option dialog, which rename then drives through the name dialog.
 */
package com.sytatec.videocompress.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dueeeke.videoplayer.player.IjkVideoView;
import com.sytatec.videocompress.Device;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.FileUtil2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MyVideoTest {
    /**
     * Screens built by a test; tearDown destroys whichever of them were made.
     */
    private ActivityController<MyVideo> controller;
    private ActivityController<VideoPlayActivity> player;
    private MyVideo activity;
    private RecyclerView rv;
    /**
     * The real clip made in setUp. Tests delete or rename it to change what the list holds.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        File dir = new File(FileUtil2.OUTPUT_DIR);
        // Clears files left by earlier tests, which would otherwise add rows.
        for (File f : dir.listFiles()) f.delete();
        clip = Device.makeVideo(new File(dir, "clip@480P.mp4"), 320, 240, 2);
        // Not listed, as the item count of 1 shows, but it makes the name taken already exist for
        // the rename check.
        new File(dir, "taken.mp4").createNewFile();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        if (player != null) player.destroy();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MyVideo.class).setup();
        activity = controller.get();
        rv = activity.findViewById(R.id.video_rv);
        // The adapter is set after setup, so the test waits until the list has one.
        Device.waitFor(() -> rv.getAdapter() != null);
        layout();
    }

    /**
     * A RecyclerView here has no children until it is measured and laid out. This runs again after
     * a change so that the rows are rebound.
     */
    private void layout() {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View menu() {
        rv.getChildAt(0).performLongClick();
        // getRootView of one option gives the dialog's content, which holds the menu's other
        // options and its name label.
        return ShadowDialog.getLatestDialog().findViewById(R.id.audio_rename).getRootView();
    }

    @Test
    public void listsMadeVideosAndPlaysTheTappedOne() throws Exception {
        open();
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.getChildAt(0);
        assertEquals("clip@480P.mp4", text(row, R.id.name));
        // Sizes show in KB with two decimals; for example, 2048 bytes shows as 2.00KB.
        assertEquals(String.format(Locale.CHINA, "%.2fKB", clip.length() / 1024.0), text(row, R.id.size));
        assertEquals("00:02", text(row, R.id.time));

        row.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getPath(), play.getStringExtra("path"));

        // The player is built from the captured intent, as the system would start it, and it must
        // be playing.
        player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup();
        assertFalse(player.get().isFinishing());
        assertTrue(((IjkVideoView) player.get().findViewById(R.id.player)).isPlaying());
    }

    @Test
    public void aviIsNotPlayedDirectly() throws Exception {
        // Once the clip is deleted, the converted .avi is the only row.
        Device.makeVideo(new File(FileUtil2.OUTPUT_DIR, "clip@格式转换.avi"), 320, 240, 1);
        clip.delete();
        open();
        rv.getChildAt(0).performClick();
        // Tapping the .avi row only shows a toast; no player starts.
        assertEquals("不支持直接播放哦,请在手机相册或文件夹中打开", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Opens the rename dialog from the menu, types the name without an extension and confirms it.
     */
    private void rename(View menu, String name) {
        menu.findViewById(R.id.audio_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
    }

    @Test
    public void renameAnswersEachCode() throws Exception {
        open();
        View menu = menu();
        assertEquals("clip@480P.mp4", text(menu, R.id.name));
        // Each outcome shows its own toast: empty name, unchanged name, a name already taken, and
        // success. On success the file moves to holiday.mp4 and keeps its extension.
        rename(menu, "");
        assertEquals("文件名不能空", ShadowToast.getTextOfLatestToast());
        rename(menu, "clip@480P");
        assertEquals("文件名没有改变", ShadowToast.getTextOfLatestToast());
        rename(menu, "taken");
        assertEquals("该文件名已存在", ShadowToast.getTextOfLatestToast());
        assertTrue(clip.exists());
        rename(menu, "holiday");
        assertEquals("更名成功", ShadowToast.getTextOfLatestToast());
        assertFalse(clip.exists());
        assertTrue(new File(FileUtil2.OUTPUT_DIR, "holiday.mp4").length() > 0);
        // Laying out again rebinds the row to the new name.
        layout();
        assertEquals("holiday.mp4", text(rv.getChildAt(0), R.id.name));
    }

    @Test
    public void renamingANameWithoutExtensionKeepsTheRowOnTheRenamedFile() throws Exception {
        // The clip is renamed to a bare name with no extension and registered with Device, as
        // setUp's clip was.
        File bare = new File(FileUtil2.OUTPUT_DIR, "clip");
        assertTrue(clip.renameTo(bare));
        Device.registerMetadata(bare);
        open();
        rename(menu(), "holiday");
        assertEquals("更名成功", ShadowToast.getTextOfLatestToast());
        layout();
        // Whatever name the row shows after the rename must be a real, non-empty file, so the row
        // and the file agree.
        assertTrue(new File(FileUtil2.OUTPUT_DIR, text(rv.getChildAt(0), R.id.name)).length() > 0);
    }

    @Test
    public void shareOpensTheSystemChooser() throws Exception {
        open();
        menu().findViewById(R.id.audio_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps an ACTION_SEND in a chooser, and the file is passed as a content Uri rather
        // than a file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("clip@480P.mp4"));
    }

    @Test
    public void deleteAfterConfirmationRemovesFileAndRow() throws Exception {
        open();
        menu().findViewById(R.id.audio_delete).performClick();
        // A support AlertDialog asks for confirmation, and its positive button deletes the file.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the click before the file and the row are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(clip.exists());
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }
}

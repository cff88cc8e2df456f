/*
 * Robolectric tests of SelectVideoActivity, the grid from which a video is chosen before one of
 * the editing screens opens. Each test makes a real clip and adds it to Device.mediaStore so the
 * screen's query finds it. open then builds the screen with a type extra, waits for its adapter
 * and lays the grid out at 1080x1920 so that cells exist. The type decides which screen the next
 * button starts, and that screen receives the chosen file's path.
 */
package com.sytatec.videocompress.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sytatec.videocompress.Device;
import com.sytatec.videocompress.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SelectVideoTest {
    /**
     * Every screen opened; tearDown destroys each one, so a single test can open several.
     */
    private final List<ActivityController<SelectVideoActivity>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<SelectVideoActivity> c : controllers) c.destroy();
    }

    private SelectVideoActivity open(int type) throws Exception {
        ActivityController<SelectVideoActivity> c = Robolectric.buildActivity(SelectVideoActivity.class,
                new Intent().putExtra("type", type)).setup();
        controllers.add(c);
        RecyclerView rv = c.get().findViewById(R.id.rv);
        Device.waitFor(() -> rv.getAdapter() != null);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return c.get();
    }

    private static File video(String name) throws Exception {
        File file = Device.makeVideo(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), 320, 240, 2);
        Device.mediaStore().add(file);
        return file;
    }

    @Test
    public void chosenVideoOpensCompressWithItsExtras() throws Exception {
        File file = video("clip.mp4");
        // Type 3 is the compress flow. The grid has three columns and one cell for the one clip.
        SelectVideoActivity activity = open(3);
        RecyclerView rv = activity.findViewById(R.id.rv);
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(1, rv.getChildCount());
        View cell = rv.getChildAt(0);
        String size = String.format(Locale.CHINA, "%.2fKB", file.length() / 1024.0);
        assertEquals(size, ((TextView) cell.findViewById(R.id.size)).getText().toString());
        assertEquals("00:02", ((TextView) cell.findViewById(R.id.time)).getText().toString());

        // Pressing next before any choice shows a toast and starts nothing.
        activity.findViewById(R.id.next).performClick();
        assertEquals("请选择要视频", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Choosing the cell and then pressing next passes the path, the duration text and the
        // formatted size, the three extras CompressActivity reads.
        cell.performClick();
        activity.findViewById(R.id.next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file.getPath(), next.getStringExtra("path"));
        assertEquals("00:02", next.getStringExtra("timeLong"));
        assertEquals(size, next.getStringExtra("size"));
    }

    @Test
    public void eachTypeOpensItsScreen() throws Exception {
        File file = video("clip.mp4");
        // Indexed by type - 1. Type 3 is CompressActivity and is covered above, so its slot is
        // null and never read.
        Class<?>[] screens = {VideoCutCompressActivity.class, CutActivity.class, null, FormatConversionActivity.class};
        for (int type : new int[]{1, 2, 4}) {
            SelectVideoActivity activity = open(type);
            ((RecyclerView) activity.findViewById(R.id.rv)).getChildAt(0).performClick();
            activity.findViewById(R.id.next).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[type - 1].getName(), next.getComponent().getClassName());
            assertEquals(file.getPath(), next.getStringExtra("path"));
        }
    }

    @Test
    public void noVideosShowsTheEmptyView() throws Exception {
        // No file is added, so the query finds nothing.
        Device.mediaStore();
        SelectVideoActivity activity = open(3);
        // The empty view replaces the grid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wrong).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv).getVisibility());
    }
}

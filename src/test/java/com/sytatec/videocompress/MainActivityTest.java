/*
 * Robolectric tests of the launcher screen. The first test resolves the package's launcher intent,
 * starts that activity, and checks the storage permission request and where each button leads. The
 * second grants storage first and expects no request. The controller field lets tearDown destroy
 * whichever activity the test built.
 */
package com.sytatec.videocompress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sytatec.videocompress.ui.activity.MyActivity;
import com.sytatec.videocompress.ui.activity.MyVideo;
import com.sytatec.videocompress.ui.activity.SelectVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void launcherAsksStorageAndLeadsToEachFunction() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent from the manifest checks the manifest's launcher entry,
        // not only that the class exists.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so any permission request
        // made while it starts is recorded before the check below.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Activity main = controller.get();

        // containsAll lets the request carry more permissions than these two.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        int[] ids = {R.id.trim, R.id.crop, R.id.compress, R.id.convert};
        // The buttons trim, crop, compress and convert map to type extras 1 to 4.
        // getNextStartedActivity removes the intent it returns, so each pass sees only the start
        // caused by its own click.
        for (int type = 1; type <= 4; type++) {
            main.findViewById(ids[type - 1]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(SelectVideoActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(type, next.getIntExtra("type", -1));
        }
        main.findViewById(R.id.my_video).performClick();
        assertEquals(MyVideo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.my).performClick();
        assertEquals(MyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedStorageIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A null result means no permission request was recorded while the activity started.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }
}

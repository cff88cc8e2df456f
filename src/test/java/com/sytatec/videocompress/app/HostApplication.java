package com.sytatec.videocompress.app;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app as the host runs it (robolectric.properties): one external storage root for the whole
 * run, as a device has. Robolectric gives each test a root of its own, while FileUtil2's folders
 * and the FileProvider's roots are fixed the first time they are read.
 */
public class HostApplication extends AdApplcation {
    private static Path storage;

    @Override
    public void onCreate() {
        try {
            if (storage == null) {
                storage = Files.createTempDirectory("sdcard");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        super.onCreate();
    }
}

/*
 * Launcher screen: it makes the status bar black, sends each of six buttons to another screen, and
 * on start asks for both storage permissions together when either is missing. The first four
 * buttons open the same video picker and differ only in the int "type" extra (1 to 4) that
 * selectVideo puts in the intent. The other two open their screens with no extras. When the
 * permission dialog returns, the output folder is created whatever the user chose.
 */
package com.sytatec.videocompress;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sytatec.videocompress.ui.activity.MyActivity;
import com.sytatec.videocompress.ui.activity.MyVideo;
import com.sytatec.videocompress.ui.activity.SelectVideoActivity;
import com.sytatec.videocompress.util.FileUtil2;
import com.sytatec.videocompress.util.StatusBarUtil;

import java.io.File;

/**
 * Launcher screen. Asks for storage access, then leads to the four video functions (through
 * SelectVideoActivity with the "type" extra), My videos and My page.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it, so
     * any result runs the same step.
     */
    private static final int REQUEST_STORAGE = 1;

    /**
     * Both permissions go into one request, so the user sees a single system prompt.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setStatusBar(getWindow());

        findViewById(R.id.trim).setOnClickListener(this);
        findViewById(R.id.crop).setOnClickListener(this);
        findViewById(R.id.compress).setOnClickListener(this);
        findViewById(R.id.convert).setOnClickListener(this);
        findViewById(R.id.my_video).setOnClickListener(this);
        findViewById(R.id.my).setOnClickListener(this);

        requestStoragePermission();
    }

    /**
     * Stops at the first permission not yet granted and requests the whole array. When every
     * permission is already held, no dialog appears and onRequestPermissionsResult is not called,
     * so the folder comes only from AdApplcation.
     */
    private void requestStoragePermission() {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, REQUEST_STORAGE);
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result codes are not examined. mkdirs only returns false when the folder already
        // exists or still cannot be made, so running it after a denial throws nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //首次授权之前 AdApplcation 建不了输出目录，授权后再建
        new File(FileUtil2.OUTPUT_DIR).mkdirs();
    }

    @Override
    public void onClick(View view) {
        // The ids map onto the type numbers listed above selectVideo: trim 1, crop 2, compress 3,
        // convert 4.
        switch (view.getId()) {
            case R.id.trim:
                selectVideo(1);
                break;
            case R.id.crop:
                selectVideo(2);
                break;
            case R.id.compress:
                selectVideo(3);
                break;
            case R.id.convert:
                selectVideo(4);
                break;
            case R.id.my_video:
                startActivity(new Intent(MainActivity.this, MyVideo.class));
                break;
            case R.id.my:
                startActivity(new Intent(MainActivity.this, MyActivity.class));
                break;
        }
    }

    //1 剪辑、2 裁剪、3 压缩、4 格式转换
    private void selectVideo(int type) {
        // The chosen function travels as an int extra under the key "type".
        Intent intent = new Intent(MainActivity.this, SelectVideoActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}

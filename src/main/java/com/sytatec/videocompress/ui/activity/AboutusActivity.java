/*
 * About screen: a back button that finishes the activity, and the app label and version name read
 * from the package manager at creation.
 */
package com.sytatec.videocompress.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.StatusBarUtil;

/**
 * Shows the app's name and version.
 */
public class AboutusActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarUtil.setStatusBar(getWindow());

        TextView name = findViewById(R.id.name);
        TextView version = findViewById(R.id.version);
        // loadLabel returns the application label as a CharSequence, so the shown name follows the
        // app's own label resource.
        name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            // Flag 0 asks for no extra package data; only versionName is read, and it is shown
            // after the "版本号：" prefix.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText("版本号：" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            //自身的包名总能查到
            e.printStackTrace();
        }
    }
}

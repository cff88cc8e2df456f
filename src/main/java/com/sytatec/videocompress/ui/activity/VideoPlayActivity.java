/*
 * Plays the video file named by the "path" intent extra in an IjkVideoView with a
 * StandardVideoController, pausing and resuming it with the activity and releasing it in
 * onDestroy.
 */
package com.sytatec.videocompress.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dueeeke.videoplayer.player.IjkVideoView;
import com.dueeeke.videoplayer.player.PlayerConfig;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.util.VideoUrlUtil;
import com.sytatec.videocompress.view.StandardVideoController;
import com.sytatec.videocompress.view.VideoControllerInterface;
import com.xinqidian.adcommon.util.ToastUtils;

import java.io.File;

public class VideoPlayActivity extends AppCompatActivity {
    private IjkVideoView player;
    private String videoPath;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        videoPath = getIntent().getStringExtra("path");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarUtil.setStatusBar(getWindow());
        initPlayer();
    }
    private void initPlayer() {
        player = findViewById(R.id.player);
        StandardVideoController controller = new StandardVideoController(this);
        controller.setVideoControllerInterface(new VideoControllerInterface() {

        });
        player.setVideoController(controller);
        // Playback turns with the device and renders to a SurfaceView.
        player.setPlayerConfig(new PlayerConfig.Builder().autoRotate().usingSurfaceView().build());
        player.setUrl(VideoUrlUtil.getUrl(videoPath));
        player.setTitle(new File(videoPath).getName());
        // If starting playback throws, the user gets a toast and the activity closes.
        try {
            player.start();
        }catch (Exception e){
            e.printStackTrace();
            ToastUtils.show("播放错误");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check skips the call once onDestroy has released and nulled the player.
        if(player!=null){
            player.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(player!=null){
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if(player!=null){
            player.release();
            // Nulling the field makes later lifecycle calls skip the released player.
            player=null;
        }
        super.onDestroy();
    }
}

/*
 * Plays the video named by the "path" extra inside a fixed-height container, lays a CutView over
 * it, and runs an RxFFmpeg command built from the selected frame when the cut button is tapped.
 * onCreate calls initViews, which reads the source size, wires the controls, creates the
 * IjkVideoView and posts message 100. playerHandler then sizes the container, adds the player and
 * the CutView, starts playback and the polling thread whose run() refreshes the seek bar and time
 * text every 500 ms. The ffmpeg job reports back through CommandSubscriber to updateProgress and
 * finishProcessing, and on success a media scan posts an EventBus string that onMessageEvent turns
 * into a jump to MainActivity.
 */
package com.sytatec.videocompress.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dueeeke.videoplayer.player.IjkVideoView;
import com.dueeeke.videoplayer.player.PlayerConfig;
import com.sytatec.videocompress.MainActivity;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.adapter.KuangImageAdapter;
import com.sytatec.videocompress.util.FileUtil2;
import com.sytatec.videocompress.util.DialogUtil;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.util.VideoUrlUtil;
import com.sytatec.videocompress.view.BaseImageView;
import com.sytatec.videocompress.view.CutView;
import com.sytatec.videocompress.view.StandardVideoController;
import com.sytatec.videocompress.view.VideoEditProgressView;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TestAty extends AppCompatActivity implements Runnable {
    private Context context;
    public int mVideoWidth;
    public int mVideoHeight;

    private float defaultRatio = 1.778F;
    private ArrayList<BaseImageView> imageViews = new ArrayList<>();
    private RecyclerView recyclerView;
    private int[] frameIcons = new int[]{R.drawable.kuang_icon, R.drawable.kuang1_1,
            R.drawable.kuang4_5, R.drawable.kuang16_9, R.drawable.kuang9_16,
            R.drawable.kuang3_4, R.drawable.kuang4_3};

    public int mVideoDuration;
    /**
     * Holds the fixed string "90" and is not written anywhere in this class.
     */
    public String mVideoRotation = "90";

    /**
     * Pixel size of the source video, taken from MediaMetadataRetriever in initViews; the layout
     * ratios in playerHandler and the pixel mapping in the cut handler use these values.
     */
    private int sourceWidth, sourceHeight;
    private String videoPath;
    /**
     * Duration text from the "timeLong" extra; it is shown as is after the slash in timeText and
     * parsed once into durationMs.
     */
    private String timeLong;
    private ImageView startIcon;
    private TextView timeText;
    private VideoEditProgressView editProgressView;
    private RelativeLayout videoContainer;
    private SeekBar seekBar;

    /**
     * Created only in playerHandler, so applyAspect and the cut button read it only after message
     * 100 has been handled.
     */
    private CutView cutView;

    private List<Bitmap> thumbnails = new ArrayList<>();

    private int screenWidth;
    private int viewHeight;

    private Thread playbackThread;
    private IjkVideoView videoView;
    /**
     * Written on the UI thread and read by the polling thread in run(), so volatile lets clearing
     * it in onDestroy end the loop on its next pass.
     */
    private volatile boolean isPlaying;
    private long durationMs;
    /**
     * Set by run() when the reported position is 0; the play button then calls retry() instead of
     * resume().
     */
    private boolean replayPending = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        StatusBarUtil.setStatusBar(getWindow());
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both extras may be absent: a null videoPath fails in setDataSource, and a null timeLong
        // only leaves durationMs at 0.
        videoPath = getIntent().getStringExtra("path");
        timeLong = getIntent().getStringExtra("timeLong");
        context = this;
        initViews();
    }

    /**
     * On failure it shows a toast and calls finish() but still returns null, so a caller must
     * check the result.
     */
    public Bitmap getVideoCover(String filePath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            ToastUtils.show("没有提取到的视频封面，请换个视频尝试");
            finish();
        }
        return bitmap;
    }

    private void initViews() {
        // Registered here and unregistered in onDestroy; without this, the "制作完成" post from
        // CommandSubscriber never reaches onMessageEvent.
        EventBus.getDefault().register(this);
        editProgressView = findViewById(R.id.edit_video_view);
        editProgressView.setPlayStateListener(new VideoEditProgressView.PlayStateListener() {
            @Override
            public void onPlayStateChanged(boolean playing) {

            }

            @Override
            public void onPointTimeChanged(long pointTime, boolean playState) {

            }

            @Override
            public void onProgressChanged(long currentPosition, long totalDuration) {

            }
        });

        // If either value fails to parse, both stay 0 and the ratios in playerHandler divide by
        // zero.
        MediaMetadataRetriever m = new MediaMetadataRetriever();
        m.setDataSource(videoPath);
        String height = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            m.release();
            sourceWidth = Integer.parseInt(width);
            sourceHeight = Integer.parseInt(height);

        } catch (NumberFormatException | IOException e) {
            e.printStackTrace();
        }

        // Reads only the first two colon-separated fields as minutes and seconds: "03:25" gives
        // (3*60+25)*1000 = 205000 ms, while "1:02:03" gives 62000. Text without a colon leaves
        // durationMs at 0.
        if (timeLong != null) {
            if (timeLong.contains(":")) {
                String[] split = timeLong.split(":");
                try {
                    durationMs = (Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1])) * 1000;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }


        startIcon = findViewById(R.id.start_iv);
        startIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pause shows stop_icon6 and a resume shows start_icon6, the same pairing that
                // run() and onPause use.
                if (videoView.isPlaying()) {
                    startIcon.setImageResource(R.drawable.stop_icon6);
                    videoView.pause();
                } else {
                    // After run() has seen position 0, resume() would not restart playback, so
                    // retry() starts the video again.
                    if (replayPending) {
                        videoView.retry();
                    } else {
                        videoView.resume();
                    }
                    startIcon.setImageResource(R.drawable.start_icon6);
                }
            }
        });
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the finger is lifted. The bar's max is durationMs, so its progress
            // is already in milliseconds.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (videoView != null) {
                    videoView.seekTo(seekBar.getProgress());
                }
            }
        });
        timeText = findViewById(R.id.time_tv);
        videoContainer = findViewById(R.id.video_view);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        // The container height is fixed in resources, while the width is the full screen width;
        // playerHandler fits the video between these two.
        viewHeight = (int) getResources().getDimension(R.dimen.dp_300);

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        KuangImageAdapter adapter = new KuangImageAdapter(this, frameIcons);
        recyclerView.setAdapter(adapter);
        // The adapter reports the tapped frame index. Its order matches frameIcons, and
        // applyAspect maps that index to a ratio.
        adapter.setOnItemClickListener(new KuangImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                applyAspect(position);
            }

        });

        findViewById(R.id.cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cutArr is treated as left, top, right and bottom in CutView pixels, because rx -
                // x and ry - y become the width and height. Dividing by the rect size makes each
                // value a fraction of the shown frame. Multiplying by sourceWidth and sourceHeight
                // turns it back into source pixels. Example: in an 800x400 rect, the box 200,100
                // to 600,300 gives fractions 0.25, 0.25, 0.5 and 0.5, so a 1920x1080 source maps
                // to a 960x540 region at 480,270.
                float[] cutArr = cutView.getCutArr();
                float x = cutArr[0];
                float y = cutArr[1];
                float rx = cutArr[2];
                float ry = cutArr[3];
                int originalWidth = cutView.getRectWidth();
                int originalHeight = cutView.getRectHeight();
                x = x / originalWidth;
                y = y / originalHeight;
                rx = rx / originalWidth;
                ry = ry / originalHeight;
                rx = rx - x;
                ry = ry - y;
                int width1 = (int) (rx * sourceWidth);
                int height1 = (int) (ry * sourceHeight);
                int x1 = (int) (x * sourceWidth);
                int y1 = (int) (y * sourceHeight);
                runCommand(buildCommand("" + x1, "" + y1, "" + width1, "" + height1));
            }
        });

        StandardVideoController controller = new StandardVideoController(this);

        // initViews runs once per onCreate, so this guard leaves only one player per activity
        // instance.
        if (videoView == null) {
            videoView = new IjkVideoView(this);
            videoView.setUrl(VideoUrlUtil.getUrl(videoPath));
            videoView.setTitle(new File(videoPath).getName());
            videoView.setPlayerConfig(new PlayerConfig.Builder().usingSurfaceView().build());
            videoView.setVideoController(controller);
        }
        // Layout and playback start are deferred by 100 ms to playerHandler rather than done
        // inline here.
        Message msg = playerHandler.obtainMessage();
        msg.what = 100;
        playerHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * Values are width/height: 1 for 1:1, 0.8 for 4:5, 1.7778 for 16:9, 0.5625 for 9:16, 0.75 for
     * 3:4 and 1.3333 for 4:3. Position 0 passes -1, and any other position leaves the aspect
     * unchanged.
     */
    private void applyAspect(int position) {
        switch (position) {
            case 0:
                cutView.setAspect(-1f);
                break;
            case 1:
                cutView.setAspect(1f);
                break;
            case 2:
                cutView.setAspect(0.8f);
                break;
            case 3:
                cutView.setAspect(1.7778f);
                break;
            case 4:
                cutView.setAspect(0.5625f);
                break;
            case 5:
                cutView.setAspect(0.75f);
                break;
            case 6:
                cutView.setAspect(1.3333f);
                break;
        }
    }


    @Override
    public void run() {
        try {
            while (isPlaying) {
                // A local copy is taken so that onDestroy nulling the field between the check and
                // the call cannot cause a NullPointerException here.
                final IjkVideoView player = videoView;
                if (player != null) {
                    final long now = player.getCurrentPosition();
                    timeText.post(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy may have released the player since this was posted.
                            if (videoView == null) return;
                            seekBar.setProgress((int) now);
                            timeText.setText(FileUtil2.formatTime(now) + "/" + timeLong);
                            // Position 0 is treated as "not playing": the stop icon is shown and
                            // replayPending is set so the next tap restarts the video.
                            if (now == 0) {
                                startIcon.setImageResource(R.drawable.stop_icon6);
                                replayPending = true;
                            } else {
                                if (videoView.isPlaying()) {
                                    startIcon.setImageResource(R.drawable.start_icon6);
                                } else {
                                    startIcon.setImageResource(R.drawable.stop_icon6);

                                }
                                replayPending = false;
                            }
                        }
                    });
                }
                // An interrupt ends the loop through the catch; otherwise the loop exits at most
                // about 500 ms after isPlaying is cleared.
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Handler thumbnailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (thumbnails != null) {
                // List.add(index, element) needs arg1 between 0 and the current size; a larger
                // index throws IndexOutOfBoundsException on the UI thread.
                thumbnails.add(msg.arg1, (Bitmap) msg.obj);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler playerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (videoView != null) {

                LinearLayout.LayoutParams videoViewParams = null;
                // Letterboxes the video into the screenWidth x viewHeight box. Example: 1080x900
                // gives viewRatio 1.2, and a 1920x1080 video (1.778) is wider. It gets width 1080
                // and height 1080/1920*1080 = 607, with topMargin (900-607)/2 = 146 and
                // bottomMargin 147.
                float viewRatio = screenWidth * 1.0f / viewHeight;
                float videoRatio = sourceWidth * 1.0f / sourceHeight;
                if (viewRatio < videoRatio) {
                    videoViewParams = new LinearLayout.LayoutParams(screenWidth,
                            (int) (sourceHeight * 1.0f / sourceWidth * screenWidth));
                    int topMargin = (viewHeight - videoViewParams.height) / 2;
                    videoViewParams.leftMargin = 0;

                    videoViewParams.topMargin = topMargin;
                    videoViewParams.bottomMargin = viewHeight - videoViewParams.topMargin - videoViewParams.height;
                    videoContainer.setLayoutParams(videoViewParams);

                } else {
                    // The source is taller than the box, so the height is fixed and the video is
                    // centred horizontally. Example: a 720x1280 video in 1080x900 gets width
                    // 0.5625*900 = 506 and leftMargin (1080-506)/2 = 287.
                    videoViewParams = new LinearLayout.LayoutParams((int) (sourceWidth * 1.0f / sourceHeight * viewHeight),
                            viewHeight);

                    int leftMargin = (screenWidth - videoViewParams.width) / 2;
                    videoViewParams.leftMargin = leftMargin;
                    videoViewParams.topMargin = 0;
                    videoViewParams.bottomMargin = viewHeight - videoViewParams.topMargin - videoViewParams.height;
                    videoContainer.setLayoutParams(videoViewParams);
                }
                RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // The player and CutView share the same MATCH_PARENT params, so the crop overlay
                // covers exactly the sized video area. CutView is added second so it draws on top.
                videoContainer.addView(videoView, videoParams);

                cutView = new CutView(TestAty.this);
                videoContainer.addView(cutView, videoParams);
                try {
                    videoView.start();
                    startIcon.setImageResource(R.drawable.start_icon6);
                    // Setting this before the thread starts is required, because run() exits
                    // immediately while isPlaying is false.
                    isPlaying = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("播放错误");
                    finish();
                }
                //设置进度条的最大值
                seekBar.setMax(((int) durationMs));
                seekBar.setProgress(0);
                timeText.setText("00:00" + "/" + timeLong);

                //定时器
                if (playbackThread == null) {
                    playbackThread = new Thread(TestAty.this);
                    playbackThread.start();
                }

            } else {
                // While videoView is null, the message is re-posted every 100 ms. onDestroy
                // removes what 100 so this stops.
                Message msg1 = playerHandler.obtainMessage();
                msg1.what = 100;
                playerHandler.sendMessageDelayed(msg1, 100);
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        //进入当前页面重新开始播放
        videoView.resume();
        startIcon.setImageResource(R.drawable.start_icon6);
    }

    @Override
    public void onPause() {
        super.onPause();
        //进入当前页面之外的页面暂停播放
        videoView.pause();
        startIcon.setImageResource(R.drawable.stop_icon6);
    }

    /**
     * Builds an ffmpeg argument list with "-y" to overwrite output. The video is the first input
     * and a PNG the second; filter_complex scales both to their own size and overlays the image at
     * 0:0. The superfast x264 preset is used. As a side effect it stores the destination in
     * outputPath, which CommandSubscriber later scans or deletes.
     */
    private String[] buildCommand(String x, String y, String width, String height) {
        String crop = width + ":" + height + ":" + x + ":" + y;
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-y");
        cmdlist.append("-i");
        cmdlist.append(videoPath);
        cmdlist.append("-i");
        cmdlist.append("/storage/emulated/0/DCIM/Camera/666.png");
        cmdlist.append("-filter_complex");
        cmdlist.append("[0:v]scale=iw:ih[outv0];[1:0]scale=iw:ih[outv1];[outv0][outv1]overlay=0:0");
        cmdlist.append("-preset");
        cmdlist.append("superfast");
        outputPath = buildOutputPath(videoPath);
        cmdlist.append(outputPath);
        return cmdlist.build();
    }

    private String buildOutputPath(String inputPath) {
        String name = inputPath.substring(0, inputPath.lastIndexOf("."));
        String extension = inputPath.substring(inputPath.lastIndexOf("."), inputPath.length());
        String outputName = name + "@加水印" + extension;
        return FileUtil2.OUTPUT_DIR + outputName.substring(outputName.lastIndexOf("/") + 1, outputName.length());
    }

    private ProgressDialog progressDialog;

    private String outputPath;
    private long startTime;
    private long endTime;
    private CommandSubscriber commandSubscriber;

    /**
     * showProgress must run first, because it records startTime and creates the dialog that
     * updateProgress and finishProcessing use.
     */
    private void runCommand(String[] commandLine) {
        //开始时间
        showProgress();
        //执行指令
        commandSubscriber = new CommandSubscriber(TestAty.this);
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commandLine)
                .subscribe(commandSubscriber);
    }


    /**
     * Static and holding the activity through a WeakReference, so a long ffmpeg run does not keep
     * a destroyed activity reachable. Each callback does nothing once the activity has been
     * collected.
     */
    public static class CommandSubscriber extends RxFFmpegSubscriber {
        private WeakReference<TestAty> activityRef;

        public CommandSubscriber(TestAty activity) {
            activityRef = new WeakReference<TestAty>(activity);
        }

        @Override
        public void onFinish() {
            final TestAty activity = activityRef.get();
            if (activity != null) {
                // A null message closes the dialog without a result dialog. Success is reported
                // through the EventBus post after scanning instead.
                activity.finishProcessing(null);
                if (!TextUtils.isEmpty(activity.outputPath)) {
                    // Only non-VIP users use up a free count, and only when an output path was
                    // set.
                    if (!RomUtils.isVip()) {
                        RomUtils.setFreeCount(RomUtils.getFreeCount() - 1);
                    }
                    // The EventBus post happens in the scan callback, so MainActivity is opened
                    // only after the media store knows the new file.
                    MediaScannerConnection.scanFile(activity,
                            new String[]{activity.outputPath},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    EventBus.getDefault().post("制作完成");
                                }
                            });

                }
            }
        }

        @Override
        public void onProgress(int progress, long progressTime) {

            final TestAty activity = activityRef.get();
            if (activity != null) {
                // Progress is capped at 99 so the dialog never shows 100 before onFinish closes
                // it.
                activity.updateProgress(Math.min(progress, 99), progressTime);
            }
        }

        @Override
        public void onCancel() {
            final TestAty activity = activityRef.get();
            if (activity != null) {
                // Removes the partial output before reporting the cancel.
                FileUtil2.deleteFile(activity.outputPath);
                activity.finishProcessing("已取消");
            }
        }

        @Override
        public void onError(String message) {
            final TestAty activity = activityRef.get();
            if (activity != null) {
                activity.finishProcessing("出错了 onError：" + message);
            }
        }
    }

    private void showProgress() {
        startTime = System.nanoTime();
        progressDialog = DialogUtil.showProgressDialog(this);
    }

    /**
     * A null or empty message only closes the dialog; anything else is shown through showResult
     * with the elapsed time.
     */
    private void finishProcessing(String message) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        if (!TextUtils.isEmpty(message)) {
            showResult(message);
        }
    }

    private void showResult(String message) {
        endTime = System.nanoTime();

        // Nanoseconds divided by 1000, so formatTime receives microseconds.
        long totalTime = (endTime - startTime) / 1000;
        DialogUtil.showResultDialog(this, message, DialogUtil.formatTime(totalTime, false));
    }

    private void updateProgress(int progress, long progressTime) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
            // The message shows wall-clock seconds since showProgress with two decimals;
            // Locale.CHINA fixes the decimal separator as a dot.
            progressDialog.setMessage(String.format(Locale.CHINA, "已处理%.02f秒", (System.nanoTime() - startTime) / 1e9));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        // Matches the exact string posted from CommandSubscriber.onFinish; ThreadMode.MAIN
        // delivers it on the UI thread, even though the scan callback may run elsewhere.
        if (message.equals("制作完成")) {
            ToastUtils.show("制作完成");

            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Ordered so the polling loop stops first. Nulling videoView then makes already-posted
        // runnables return early, and removing message 100 keeps playerHandler from touching views
        // after destruction.
        isPlaying = false;
        if (commandSubscriber != null) {
            commandSubscriber.dispose();
        }
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        EventBus.getDefault().unregister(this);
        playerHandler.removeMessages(100);
        super.onDestroy();
    }
}

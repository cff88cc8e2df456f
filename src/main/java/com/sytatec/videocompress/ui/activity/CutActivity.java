/*
 * Lets the user draw a rectangle over a playing video and crops the video file to it with FFmpeg.
 * onCreate reads the file path and an "mm:ss" duration from the Intent; initViews measures the
 * video, builds the player and posts a layout message whose handler sizes the preview, lays a
 * CutView over it and starts a thread that mirrors playback into the seek bar. The cut button maps
 * the CutView rectangle from view pixels to video pixels and runs a crop command, allowed only for
 * VIP users or while RomUtils reports free uses left. CompressSubscriber passes FFmpeg progress
 * and results back through a weak reference, and a finished file is media-scanned and announced
 * over EventBus, which sends the user to MainActivity.
 */
package com.sytatec.videocompress.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.util.Log;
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
import com.sytatec.videocompress.util.DialogUtil;
import com.sytatec.videocompress.util.FileUtil2;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.util.VideoUrlUtil;
import com.sytatec.videocompress.view.CutView;
import com.sytatec.videocompress.view.StandardVideoController;
import com.xinqidian.adcommon.dialog.CommonDialog;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements Runnable so the activity itself is the body of the playback-polling thread started by
 * layoutHandler.
 */
public class CutActivity extends AppCompatActivity implements Runnable{
    private String videoPath;
    /**
     * Kept so onDestroy can dispose a crop that is still running.
     */
    private CompressSubscriber compressSubscriber;
    private ProgressDialog progressDialog;
    /**
     * Set by buildCropCommand before the command runs; read by the subscriber to scan the result
     * or delete it on cancel.
     */
    private String outputPath;
    /**
     * Nanosecond timestamps from System.nanoTime, used for the elapsed time shown while and after
     * cropping.
     */
    private long startTime, endTime;
    private RelativeLayout videoContainer;
    private RecyclerView recyclerView;
    private CutView cutView;
    private IjkVideoView videoView;
    private ImageView playButton;
    private SeekBar seekBar;
    private TextView timeText;

    private String durationText;
    /**
     * Parsed from durationText in initViews; stays 0 if the text is missing or not "mm:ss", which
     * leaves the seek bar with a max of 0.
     */
    private long durationMillis;
    /**
     * Volatile because the UI thread sets it and the polling thread reads it as its loop
     * condition.
     */
    private volatile boolean playing;
    private Thread progressThread;
    private int videoWidth, videoHeight;
    /**
     * previewHeight is the fixed height of the preview area, taken from the dp_300 dimension.
     */
    private int screenWidth, previewHeight;
    /**
     * Order matters: applyAspectRatio maps each list position of this array to one aspect value.
     */
    private int[] kuangIcons = new int[]{R.drawable.kuang_icon, R.drawable.kuang1_1, R.drawable
            .kuang4_5, R.drawable.kuang16_9, R.drawable.kuang9_16, R.drawable.kuang3_4, R.drawable
            .kuang4_3};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);
        StatusBarUtil.setStatusBar(getWindow());
        findViewById(R.id.back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
        // Both extras are read before initViews, which needs the path for metadata and the
        // duration text for the seek bar.
        videoPath = getIntent().getStringExtra("path");
        durationText = getIntent().getStringExtra("timeLong");

        initViews();
    }


    /**
     * Shows a toast and finishes the activity when no thumbnail can be made, but still returns the
     * null bitmap to the caller.
     */
    public Bitmap getVideoCover(String path) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            ToastUtils.show("没有提取到的视频封面，请换个视频尝试");
            finish();
        }

        return bitmap;

    }

    /**
     * Handles the what=100 message: once the player exists it fits the preview to the video's
     * aspect ratio, adds the player and a fresh CutView, starts playback and the polling thread;
     * otherwise it re-posts itself 100 ms later.
     */
    @SuppressLint("HandlerLeak")
    private Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (videoView != null) {
                int w, h;
                int leftMargin = 0;
                int topMargin = 0;
                // Letterboxes the video inside a screenWidth x previewHeight box. Example:
                // 1080x900 box and 1920x1080 video give 1.2 < 1.78, so w=1080,
                // h=1080/1920*1080=607, topMargin=(900-607)/2=146.
                if (screenWidth * 1.0f / previewHeight < videoWidth * 1.0f / videoHeight) { //屏幕比例小于视频比例
                    w = screenWidth;
                    h = (int) (videoHeight * 1.0f / videoWidth * w);
                    topMargin = (previewHeight - h) / 2;

                } else {
                    h = previewHeight;
                    w = (int) (videoWidth * 1.0f / videoHeight * h);
                    leftMargin = (screenWidth - w) / 2;
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
                layoutParams.leftMargin = leftMargin;
                layoutParams.topMargin = topMargin;
                // The bottom margin fills the rest of the box so the container keeps previewHeight
                // overall; in the example 900-146-607=147.
                layoutParams.bottomMargin = previewHeight - topMargin - h;
                // modify the layout size to specified size.
                videoContainer.setLayoutParams(layoutParams);
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout
                        .LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // The player goes in first and the CutView second, so the CutView is drawn on top
                // and gets touches.
                videoContainer.addView(videoView, layoutParams2);
                // cutView only exists after this runs, so the cut button and aspect list need this
                // message to have been handled.
                cutView = new CutView(CutActivity.this);
                videoContainer.addView(cutView, layoutParams2);
                try {
                    videoView.start();
                    playButton.setImageResource(R.drawable.start_icon6);
                    playing = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("播放错误");
                    finish();

                }
                // Seek bar units are milliseconds, matching getCurrentPosition and seekTo.
                seekBar.setMax(((int) durationMillis));
                seekBar.setProgress(0);
                timeText.setText("00:00" + "/" + durationText);
                // The null check keeps a second layout message from starting a second polling
                // thread.
                if (progressThread == null) {
                    progressThread = new Thread(CutActivity.this);
                    progressThread.start();
                }
            } else {
                // Retry path used while videoView is still null; onDestroy removes pending
                // messages of this kind.
                Message message = layoutHandler.obtainMessage();
                message.what = 100;
                layoutHandler.sendMessageDelayed(message, 100);
            }
        }
    };

    private void initViews() {
        // Registered here and unregistered in onDestroy; onMessageEvent needs it to hear that a
        // crop was finished and scanned.
        EventBus.getDefault().register(CutActivity.this);
        //计算视频宽高
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Width and height come from the file metadata; if either fails to parse, the matching
        // dimension stays 0.
        mmr.setDataSource(videoPath);
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            mmr.release();
            videoWidth = Integer.parseInt(width);
            videoHeight = Integer.parseInt(height);
        } catch (NumberFormatException | IOException e) {
            e.printStackTrace();
        }
        // Only the first two colon-separated fields are used, as minutes then seconds.
        if (durationText != null && durationText.contains(":")) {
            String[] split = durationText.split(":");
            try {
                int minute = Integer.parseInt(split[0]);
                int second = Integer.parseInt(split[1]);
                // Example: "03:25" gives (3*60+25)*1000 = 205000 ms.
                durationMillis = (minute * 60 + second) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        playButton = findViewById(R.id.start_iv);
        playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon shows the action, not the state: stop_icon6 once paused,
                        // start_icon6 once playing.
                        if (videoView.isPlaying()) {
                            // stop
                            playButton.setImageResource(R.drawable.stop_icon6);
                            videoView.pause();
                        } else {
                            // replayPending is set by the polling thread when the position reads
                            // 0, in which case the player is retried instead of resumed.
                            if (replayPending) {
                                videoView.retry();
                            } else {
                                videoView.resume();
                            }
                            playButton.setImageResource(R.drawable.start_icon6);
                        }
                    }
                }
        );
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (videoView != null)
                            videoView.seekTo(seekBar.getProgress());
                    }
                }
        );
        timeText = findViewById(R.id.time_tv);
        videoContainer = findViewById(R.id.video_view);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // The dimension is resolved to pixels for this device's density.
        previewHeight = (int) getResources().getDimension(R.dimen.dp_300);

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager
                .HORIZONTAL, false));
        // Tapping an item in the horizontal list changes the CutView aspect through
        // applyAspectRatio.
        KuangImageAdapter adapter = new KuangImageAdapter(this, kuangIcons);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new KuangImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                applyAspectRatio(position);
            }
        });
        findViewById(R.id.cut).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        float top, bottom, left, right;
                        // The array holds left, top, right and bottom of the selection in CutView
                        // pixels, measured against the rectangle given by getRectWidth and
                        // getRectHeight.
                        float[] cutArr = cutView.getCutArr();
                        left = cutArr[0];
                        top = cutArr[1];
                        right = cutArr[2];
                        bottom = cutArr[3];
                        int totalWidth = cutView.getRectWidth();
                        int totalHeight = cutView.getRectHeight();
                        // Each edge becomes a fraction of the rectangle, then is scaled by the
                        // video's own size. Example: 1000x562 rectangle, selection 100,50 to
                        // 600,550, video 1920x1080: width 0.5*1920=960, height 500/562*1080=960,
                        // left 0.1*1920=192, top 50/562*1080=96.
                        float widthRatio = left * 1.0f / totalWidth;
                        float heightRatio = top * 1.0f / totalHeight;
                        float videoTotalWidth = right * 1.0f / totalWidth - left * 1.0f / totalWidth;
                        float videoTotalHeight = bottom * 1.0f / totalHeight - top * 1.0f / totalHeight;
                        // Int casts truncate, so output size and offset are rounded down to whole
                        // video pixels.
                        int outputWidth = (int) (videoWidth * videoTotalWidth);
                        int outputHeight = (int) (videoHeight * videoTotalHeight);
                        int leftView = (int) (widthRatio * videoWidth);
                        int topView = (int) (heightRatio * videoHeight);
                        String widthCut = "" + outputWidth;
                        String heightCut = "" + outputHeight;
                        String leftCut = "" + leftView;
                        String topCut = "" + topView;
                        // The crop runs for VIP users or while free uses remain; otherwise a
                        // dialog offers the VIP page. The free count is only decremented once a
                        // crop finishes.
                        if (RomUtils.isVip() || RomUtils.getFreeCount() > 0) {
                            startCompressCommand(buildCropCommand(leftCut, topCut, widthCut, heightCut));
                        } else {
                            new CommonDialog(CutActivity.this,"您的免费使用次数已用完,您可以成为高级用户无限次使用","取消","成为会员","会员订阅").setCallback(new CommonDialog.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    CutActivity.this.startActivity(new Intent(CutActivity.this, VipActivity1.class));
                                }

                                @Override
                                public void onCancel() {

                                }
                            }).show();
                        }
                    }
                }
        );

        // Created every time, but only attached when a new player is built below.
        StandardVideoController controller = new StandardVideoController(this);

        // The player is built here, before the layout message is sent, so the first handled
        // message normally finds it ready.
        if (this.videoView == null) {
            videoView = new IjkVideoView(this);
            videoView.setUrl(VideoUrlUtil.getUrl(videoPath));
            videoView.setTitle(new File(videoPath).getName());
            videoView.setPlayerConfig(new PlayerConfig.Builder().usingSurfaceView().build());
            videoView.setVideoController(controller);
        }

        // Delays the layout step by 100 ms instead of doing it inline in onCreate.
        Message message = layoutHandler.obtainMessage();
        message.what = 100;
        layoutHandler.sendMessageDelayed(message, 100);
    }

    /**
     * True while the last polled position was 0, so the next play tap restarts the player with
     * retry.
     */
    private boolean replayPending = false;

    /**
     * Positions follow the kuangIcons order; the fixed values are width/height ratios, for example
     * 1.7778 for 16:9 and 0.5625 for 9:16.
     */
    private void applyAspectRatio(int position) {
        switch (position) {
            case 0:
                // Position 0 passes -1 instead of a ratio.
                cutView.setAspect(-1);
                break;
            case 1:
                cutView.setAspect(1);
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
            default:
                break;
        }
    }


    @Override
    public void run() {
        try {
            while (playing) {
                // Copied to a local so a videoView nulled by onDestroy between check and use can't
                // be dereferenced.
                final IjkVideoView player = videoView;
                if (player != null) {
                    final long position = player.getCurrentPosition();
                    timeText.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // onDestroy may have released the player since this was posted.
                                    if (videoView == null) return;
                                    seekBar.setProgress(((int) position));
                                    timeText.setText(FileUtil2.formatTime(position) + "/" + durationText);
                                    // A position of 0 is treated as a restart point: the icon
                                    // shows stopped and the next play tap calls retry.
                                    if (position == 0) {
                                        playButton.setImageResource(R.drawable.stop_icon6);
                                        replayPending = true;
                                    } else {
                                        if (videoView.isPlaying()) {
                                            playButton.setImageResource(R.drawable.start_icon6);
                                        } else {
                                            playButton.setImageResource(R.drawable.stop_icon6);
                                        }
                                        replayPending = false;
                                    }
                                }
                            }
                    );
                }
                // The 500 ms sleep sets how often the seek bar and time label refresh; onDestroy
                // ends the loop by clearing playing.
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.resume();
        playButton.setImageResource(R.drawable.start_icon6);
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
        playButton.setImageResource(R.drawable.stop_icon6);

    }

    // 裁剪   左 上  宽  高
    private String[] buildCropCommand(String left, String top, String width, String height) {
        // FFmpeg's crop filter takes width:height:x:y, so the values are reordered from the left,
        // top, width, height parameters.
        String cropStr = width + ":" + height + ":" + left + ":" + top;
        Log.i("123456", cropStr);
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        // Replaces the output of an earlier crop of the same video.
        cmdlist.append("-y");
        cmdlist.append("-i");
        cmdlist.append(videoPath);
        cmdlist.append("-strict");
        cmdlist.append("-2");
        cmdlist.append("-vf");
        // -strict -2 above lets FFmpeg use encoders it marks experimental.
        cmdlist.append("crop=" + cropStr);
        // Sets the field as a side effect, which the subscriber later uses to scan or delete the
        // file.
        outputPath = buildOutputPath(videoPath);
        cmdlist.append(outputPath);
        return cmdlist.build();
    }


    private String buildOutputPath(String videoPath) {
        // Needs a "." in the path; lastIndexOf returns -1 otherwise and substring throws.
        String outputPath = videoPath.substring(0, videoPath.lastIndexOf
                (".")) + "@" + "剪切" + videoPath.substring(videoPath.lastIndexOf("."), videoPath.length());

        // Keeps only the part after the last "/", dropping the input folder.
        String videoName = outputPath.substring(outputPath.lastIndexOf("/") + 1, outputPath.length());
        //到这里，videoName为需要处理的视频的视频名称

        return FileUtil2.OUTPUT_DIR + videoName;
    }

    /**
     * Opens the progress dialog before subscribing so progress callbacks have a dialog to update.
     */
    private void startCompressCommand(String[] command) {
        showProgressDialog();
        compressSubscriber = new CompressSubscriber(this);
        RxFFmpegInvoke.getInstance().runCommandRxJava(command).subscribe(compressSubscriber);
    }


    private void showProgressDialog() {
        // Start monitoring command execution time.
        startTime = System.nanoTime();
        progressDialog = DialogUtil.showProgressDialog(this);
    }

    /**
     * A null or empty message only closes the dialog; any other message also opens the result
     * dialog.
     */
    private void finishProgress(String message) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        // onFinish passes null, so success shows no result dialog and is reported through the
        // EventBus toast instead.
        if (!TextUtils.isEmpty(message)) {
            showResultNotice(message);
        }
    }

    private void showResultNotice(String result) {
        endTime = System.nanoTime();
        // Nanoseconds divided by 1000 gives microseconds, the unit handed to
        // DialogUtil.formatTime.
        long escapeTime = (endTime - startTime) / 1000;
        DialogUtil.showResultDialog(this, result, DialogUtil.formatTime(escapeTime, false));

    }

    /**
     * pts is accepted but unused; the message shows wall-clock seconds since startTime, e.g.
     * 2500000000 ns shows "已处理2.50秒".
     */
    private void updateProgress(int progress, long pts) {
        if (progressDialog == null) {
            return;
        }

        progressDialog.setProgress(progress);
        progressDialog.setMessage(String.format(Locale.CHINA, "已处理%.02f秒",
                (System.nanoTime() - startTime) / 1000000000.0));
    }

    /**
     * Runs on the main thread because the event is posted from the media scanner callback, which
     * may be on another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        if (msg.equals("制作完成")) {
            ToastUtils.show("制作完成");
            startActivity(new Intent(CutActivity.this, MainActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop; the thread exits after its current sleep.
        playing = false;
        // Disposing stops callbacks from reaching an activity that is being destroyed.
        if (compressSubscriber != null) {
            compressSubscriber.dispose();
        }
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        // Must follow register in initViews; EventBus rejects unregistering a subscriber it
        // doesn't hold.
        EventBus.getDefault().unregister(CutActivity.this);
        // Drops a pending layout message so the handler can't touch views after destruction.
        layoutHandler.removeMessages(100);
        super.onDestroy();
    }

    /**
     * Static, with only a weak reference, so a running FFmpeg job doesn't keep a destroyed
     * activity in memory; every callback does nothing once the activity is gone.
     */
    public static class CompressSubscriber extends RxFFmpegSubscriber {
        private WeakReference<CutActivity> activityRef;

        public CompressSubscriber(CutActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinish() {
            CutActivity activity = activityRef.get();
            if (activity != null) {
                // Closes the dialog without a result dialog; success is reported later through
                // EventBus.
                activity.finishProgress(null);
                if (!TextUtils.isEmpty(activity.outputPath)) {
                    // One free use is spent per finished crop for non-VIP users.
                    if (!RomUtils.isVip()) {
                        int number = RomUtils.getFreeCount();
                        RomUtils.setFreeCount(number - 1);
                    }
                    // Registers the new file with the media store; "制作完成" is posted only after the
                    // scan completes, so MainActivity opens once the file is indexed.
                    MediaScannerConnection.scanFile(activity, new String[]{activity.outputPath}, null,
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
            CutActivity activity = activityRef.get();
            if (activity != null) {
                // Capped at 99 so the dialog never reads 100% before onFinish has run.
                activity.updateProgress(Math.min(progress, 99), progressTime);
            }
        }

        @Override
        public void onCancel() {
            CutActivity activity = activityRef.get();
            if (activity != null) {
                // Removes the partly written output before reporting the cancel.
                FileUtil2.deleteFile(activity.outputPath);
                activity.finishProgress("已取消");
            }
        }

        @Override
        public void onError(String message) {
            CutActivity activity = activityRef.get();
            if (activity != null) {
                // The FFmpeg message is appended to the notice so the user sees why the crop
                // failed.
                activity.finishProgress("出错了 onError：" + message);
            }
        }
    }


}

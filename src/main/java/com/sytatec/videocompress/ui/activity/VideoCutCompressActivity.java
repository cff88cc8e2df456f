/*
 * Lets the user play a video, mark a time range on an AudioEditView, and export either that range
 * or the video with that range removed, using FFmpeg stream-copy commands run through RxFFmpeg. In
 * keep mode one cut writes the output file. In removal mode, when the range touches neither end,
 * two cuts write the parts before and after it beside the source, a list file names them, and a
 * concat command joins them. Each step is started from the previous subscriber's onFinish, and the
 * subscribers reach the activity's path and position fields through a weak reference. On success
 * the output is media-scanned and an EventBus string takes the user to MainActivity, while a
 * background thread polls playback every 500 ms to keep the preview inside the kept range or skip
 * the removed one.
 */
package com.sytatec.videocompress.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dueeeke.videoplayer.player.IjkVideoView;
import com.dueeeke.videoplayer.player.PlayerConfig;
import com.sytatec.videocompress.MainActivity;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.util.DialogUtil;
import com.sytatec.videocompress.util.FileUtil2;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.util.TimeUtils;
import com.sytatec.videocompress.util.VideoUrlUtil;
import com.sytatec.videocompress.view.AudioEditView;
import com.sytatec.videocompress.view.StandardVideoController;
import com.sytatec.videocompress.view.VideoControllerInterface;
import com.xinqidian.adcommon.dialog.CommonDialog;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoCutCompressActivity extends AppCompatActivity implements Runnable {
    private IjkVideoView player;
    private AudioEditView editView;
    private TextView startTimeText, endTimeText, cutType1Text, cutType2Text, selectTimeText;
    private String videoPath;
    //裁剪模式
    private boolean segmentMode = false;
    /**
     * Debounce flag for the polling loop: a jump happens only while it is true, and it stays false
     * until playback leaves the region that caused the jump, so one crossing gives one seekTo
     * rather than one per poll.
     */
    private boolean seekAllowed = true;
    /**
     * In removal mode, true while the first part (0 to startPosition) is being cut;
     * buildCutCommand and SegmentCutSubscriber read it to choose which part path and which next
     * step to use.
     */
    private boolean firstPass = true;
    //添加的线程来处理进度更新和视频播放循环检测
    private Thread playThread;
    /**
     * Written on the main thread and read by the polling thread; clearing it in onDestroy ends the
     * loop within one 500 ms sleep.
     */
    private volatile boolean playing;
    /**
     * Last polled playback position in milliseconds, written by the polling thread and read by the
     * runnable it posts.
     */
    private long currentPosition;
    /**
     * Times in milliseconds; startPosition and endPosition mirror the edit view's selection and
     * begin as 0 and the full duration.
     */
    private int startPosition, endPosition, duration, seekPosition;
    private SegmentCutSubscriber segmentSubscriber;
    private CutSubscriber cutSubscriber;
    private ProgressDialog progressDialog;
    private long startNanos;
    private long endNanos;
    /**
     * listFilePath is the concat list, outputPath the final file, and the two segment paths the
     * parts of a removal cut, deleted after they are joined.
     */
    private String listFilePath, outputPath, firstSegmentPath, secondSegmentPath;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut_compress);
        StatusBarUtil.setStatusBar(getWindow());
        videoPath = getIntent().getStringExtra("path");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
        initPlayer();
    }

    private void initViews() {
        // Registered here so onMessageEvent receives the completion string; onDestroy unregisters
        // it.
        EventBus.getDefault().register(this);
        player = findViewById(R.id.player);
        editView = findViewById(R.id.edit_view);
        cutType1Text = findViewById(R.id.cut_type1);
        cutType2Text = findViewById(R.id.cut_type2);
        selectTimeText = findViewById(R.id.select_time);
        startTimeText = findViewById(R.id.start_time);
        endTimeText = findViewById(R.id.end_time);

        cutType1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (segmentMode) {
                    cutType1Text.setBackgroundResource(R.drawable.cut_type_bg);
                    cutType2Text.setBackgroundResource(R.drawable.cut_type_bg1);
                    segmentMode = false;
                    editView.setMiddle(segmentMode);
                    // Keep mode shows the kept length, e.g. start 10000 and end 25000 give the
                    // formatted 15 seconds.
                    selectTimeText.setText("已选:" + TimeUtils.formatTime((endPosition - startPosition) / 1000));
                }
            }
        });
        cutType2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!segmentMode) {
                    cutType1Text.setBackgroundResource(R.drawable.cut_type_bg3);
                    cutType2Text.setBackgroundResource(R.drawable.cut_type_bg2);
                    segmentMode = true;
                    editView.setMiddle(segmentMode);
                    // Removal mode shows what remains: with duration 60000, start 10000 and end
                    // 25000 it shows 45 seconds instead of 15.
                    selectTimeText.setText("已选:" + TimeUtils.formatTime((duration - (endPosition - startPosition)) / 1000));
                }
            }
        });
        // The concat list lives under FileUtil2.PATH and is emptied and rewritten before each
        // join.
        listFilePath = FileUtil2.PATH + "Cam01.txt";

        findViewById(R.id.cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (segmentMode) {
                    //转变模式
                    if (startPosition == 0 && endPosition == duration) {
                        ToastUtils.show("请选择需要剪辑的内容");
                        return;
                    }
                    // A range touching one end leaves a single contiguous part, so the removal
                    // becomes a keep-mode cut of that part, e.g. removing 0–20000 of 60000 keeps
                    // 20000–60000; segmentMode stays false afterwards.
                    if (startPosition == 0) {
                        startPosition = endPosition;
                        endPosition = duration;
                        segmentMode = false;
                    } else if (endPosition == duration) {
                        endPosition = startPosition;
                        startPosition = 0;
                        segmentMode = false;
                    }
                }
                // Non-VIP users with no free uses left get the membership dialog and no command
                // runs; a use is subtracted only after a successful export.
                if (!RomUtils.isVip()) {
                    if (RomUtils.getFreeCount() <= 0) {
                        new CommonDialog(VideoCutCompressActivity.this, "您的免费使用次数已用完,您可以成为高级用户无限次使用", "取消", "成为会员", "会员订阅").setCallback(new CommonDialog.DialogCallback() {
                            @Override
                            public void onConfirm() {
                                startActivity(new Intent(VideoCutCompressActivity.this, VipActivity1.class));
                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show();
                        return;
                    }
                }
                if (segmentMode) {
                    firstPass = true;
                    // First removal pass cuts 0 to startPosition; SegmentCutSubscriber.onFinish
                    // then starts the second pass.
                    runSegmentCommand(buildCutCommand(TimeUtils.formatTime(0), TimeUtils.formatTime(startPosition / 1000)));
                } else {
                    // Milliseconds are truncated to whole seconds, e.g. a start of 12500 makes the
                    // cut begin at second 12.
                    runSegmentCommand(buildCutCommand(TimeUtils.formatTime(startPosition / 1000), TimeUtils.formatTime(endPosition / 1000)));
                }
            }
        });
    }

    /**
     * 向文件添加一行Text数据
     *
     * @param line     将要添加的数据
     * @param fileName 指定文件
     */
    private void appendLine(String line, String fileName) {
        // The line gets CRLF and is written at the file's end by seeking to its length; "rwd"
        // writes content synchronously to storage, the bytes use the platform default charset, and
        // any exception is only logged, so a failed write shows up later as a failed concat.
        String lineWithEnter = line + "\r\n";
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + fileName);
                // Missing parent directories are created before the file itself.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(lineWithEnter.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    private void initPlayer() {
        StandardVideoController controller = new StandardVideoController(this);
        controller.setVideoControllerInterface(new VideoControllerInterface() {

        });
        player.setVideoController(controller);
        // Video length in milliseconds, narrowed to int for the selection fields.
        duration = (int) FileUtil2.getVideoDuration(videoPath);
        // The selection starts as the whole video, as the view's own range does.
        endPosition = duration;
        editView.setDuration(duration);
        selectTimeText.setText("已选:" + TimeUtils.formatTime(duration / 1000));
        editView.setOnScrollListener(new AudioEditView.OnScrollListener() {
            @Override
            public void onScroll(AudioEditView.ScrollInfo scrollInfo) {
                // Keeps the selection fields and labels in step with every drag of the range
                // handles.
                startPosition = scrollInfo.getStart();
                endPosition = scrollInfo.getEnd();
                startTimeText.setText(TimeUtils.formatTime(scrollInfo.getStart() / 1000));
                endTimeText.setText(TimeUtils.formatTime(scrollInfo.getEnd() / 1000));
                if (segmentMode) {
                    selectTimeText.setText("已选:" + TimeUtils.formatTime((duration - (endPosition - startPosition)) / 1000));
                } else {
                    selectTimeText.setText("已选:" + TimeUtils.formatTime((endPosition - startPosition) / 1000));
                }
            }

            @Override
            public void onSeek(AudioEditView.ScrollInfo scrollInfo) {

                // A seek to a point before the selection start is followed by a second seek to
                // startPosition, so the preview never starts before the range.
                if (player != null) {
                    player.seekTo(scrollInfo.getPosition());
                    if (scrollInfo.getPosition() < startPosition) {
                        player.seekTo(startPosition);
                    }
                }
                seekPosition = scrollInfo.getPosition();

            }
        });

        player.setVideoController(controller);
        player.setPlayerConfig(new PlayerConfig.Builder().autoRotate().usingSurfaceView().build());
        player.setUrl(VideoUrlUtil.getUrl(videoPath));
        player.setTitle(new File(videoPath).getName());
        try {
            player.start();
            //开始播放的时候启动线程

            playing = true;
            // The polling thread is created only once, however often this method runs.
            if (playThread == null) {
                playThread = new Thread(this);
                playThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("播放错误");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        player.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        player.pause();
    }

    /**
     * -ss and -to before -i make them input options, used with -accurate_seek; -codec copy copies
     * streams without re-encoding, and -y overwrites an existing output. The output path depends
     * on segmentMode and firstPass and is stored in a field so the subscribers can later delete or
     * scan that file.
     */
    private String[] buildCutCommand(String startTime, String endTime) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-y");
        cmdlist.append("-ss");
        cmdlist.append(startTime);
        cmdlist.append("-to");
        cmdlist.append(endTime);
        cmdlist.append("-accurate_seek");
        cmdlist.append("-i");
        cmdlist.append(videoPath);
        cmdlist.append("-codec");
        cmdlist.append("copy");
        if (segmentMode) {
            if (firstPass) {
                firstSegmentPath = buildFirstSegmentPath(videoPath);
                cmdlist.append(firstSegmentPath);
            } else {
                secondSegmentPath = buildSecondSegmentPath(videoPath);
                cmdlist.append(secondSegmentPath);
            }
        } else {
            outputPath = buildOutputPath(videoPath);
            cmdlist.append(outputPath);
        }
        return cmdlist.build();
    }


    /**
     * -f concat reads the list file, -safe 0 lets it name absolute paths, and -c copy joins the
     * parts without re-encoding into the same outputPath keep mode uses.
     */
    private String[] buildConcatCommand() {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-y");
        cmdlist.append("-f");
        cmdlist.append("concat");
        cmdlist.append("-safe");
        cmdlist.append("0");
        cmdlist.append("-i");
        cmdlist.append(listFilePath);
        cmdlist.append("-c");
        cmdlist.append("copy");
        outputPath = buildOutputPath(videoPath);
        cmdlist.append(outputPath);
        return cmdlist.build();
    }

    private String buildOutputPath(String originalPath) {
        String fileName = originalPath.substring(0, originalPath.lastIndexOf(".")) + "@裁剪" + originalPath.substring(originalPath.lastIndexOf("."), originalPath.length());
        // Only the file name is kept and placed under FileUtil2.OUTPUT_DIR.
        return FileUtil2.OUTPUT_DIR + fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
    }

    private String buildFirstSegmentPath(String originalPath) {
        return originalPath.substring(0, originalPath.lastIndexOf(".")) + "@裁剪1" + originalPath.substring(originalPath.lastIndexOf("."), originalPath.length());
    }

    private String buildSecondSegmentPath(String originalPath) {
        return originalPath.substring(0, originalPath.lastIndexOf(".")) + "@裁剪2" + originalPath.substring(originalPath.lastIndexOf("."), originalPath.length());
    }

    private void runSegmentCommand(String[] commands) {
        startProgress();
        // SegmentCutSubscriber handles every cut in both modes; only the concat step goes through
        // runCutCommand.
        segmentSubscriber = new SegmentCutSubscriber(this);
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(segmentSubscriber);
    }

    private void runCutCommand(String[] commands) {
        startProgress();
        cutSubscriber = new CutSubscriber(this);
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(cutSubscriber);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // Posted from the media-scan callbacks; ThreadMode.MAIN delivers it on the UI thread so
        // the activity can be started.
        if (event.equals("制作完成")) {
            ToastUtils.show("制作完成");
            startActivity(new Intent(VideoCutCompressActivity.this, MainActivity.class));
        }

    }

    /**
     * Static with a weak reference so a running command does not keep a destroyed activity alive;
     * each callback returns early once the activity is gone.
     */
    public static class SegmentCutSubscriber extends RxFFmpegSubscriber {

        private WeakReference<VideoCutCompressActivity> activityRef;

        public SegmentCutSubscriber(VideoCutCompressActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinish() {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.segmentMode) {
                // Each pass opens its own progress dialog, so this one closes.
                activity.finishProgress(null);
                if (activity.firstPass) {
                    activity.firstPass = false;
                    // firstPass is now false, so this cut of endPosition to duration goes to
                    // secondSegmentPath.
                    activity.runSegmentCommand(activity.buildCutCommand(TimeUtils.formatTime(activity.endPosition / 1000), TimeUtils.formatTime(activity.duration / 1000)));
                } else {
                    try {
                        // The list file is recreated empty so the two entries are not appended
                        // after an earlier list.
                        File file = new File(activity.listFilePath);
                        if (!file.exists()) {
                            file.createNewFile();
                        } else {
                            FileUtil2.deleteFile(activity.listFilePath);
                            file.createNewFile();
                        }
                    } catch (Exception e) {
                        Log.i("error:", "" + e);
                    }
                    activity.appendLine("file '" + activity.firstSegmentPath + "'\r\nfile '" + activity.secondSegmentPath + "'", activity.listFilePath);
                    activity.runCutCommand(activity.buildConcatCommand());
                }
            } else {
                activity.finishProgress(null);
                if (!RomUtils.isVip()) {
                    // A successful keep-mode export uses up one free use for non-VIP users.
                    RomUtils.setFreeCount(RomUtils.getFreeCount() - 1);
                }
                // Makes the new file visible to media queries; the callback then posts the
                // completion string.
                MediaScannerConnection.scanFile(activity, new String[]{activity.outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        EventBus.getDefault().post("制作完成");
                    }
                });
            }
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity != null) {
                // Capped at 99 so the dialog never reads 100 before onFinish closes it.
                activity.updateProgress(Math.min(progress, 99), progressTime);
            }
        }

        @Override
        public void onCancel() {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity != null) {
                // A segment pass writes a piece, not outputPath, which may hold an earlier result.
                FileUtil2.deleteFile(activity.segmentMode ? (activity.firstPass ? activity.firstSegmentPath : activity.secondSegmentPath) : activity.outputPath);
                activity.finishProgress("已取消");
            }
        }

        @Override
        public void onError(String message) {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity != null) {
                // Shows a result dialog with the FFmpeg message and the elapsed time.
                activity.finishProgress("出错了 onError：" + message);
            }
        }
    }

    /**
     * Handles only the concat step of a removal cut.
     */
    public static class CutSubscriber extends RxFFmpegSubscriber {

        private WeakReference<VideoCutCompressActivity> activityRef;

        public CutSubscriber(VideoCutCompressActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinish() {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.finishProgress(null);
            // Without an output path there is nothing to clean up, scan or count.
            if (TextUtils.isEmpty(activity.outputPath)) {
                return;
            }
            // The parts and list file are removed once the joined output exists.
            FileUtil2.deleteFile(activity.firstSegmentPath);
            FileUtil2.deleteFile(activity.secondSegmentPath);
            FileUtil2.deleteFile(activity.listFilePath);
            if (!RomUtils.isVip()) {
                RomUtils.setFreeCount(RomUtils.getFreeCount() - 1);
            }
            MediaScannerConnection.scanFile(activity, new String[]{activity.outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String s, Uri uri) {
                    EventBus.getDefault().post("制作完成");
                }
            });
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity != null) {
                activity.updateProgress(Math.min(progress, 99), progressTime);
            }
        }

        @Override
        public void onCancel() {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity != null) {
                activity.finishProgress("已取消");
            }
        }

        @Override
        public void onError(String message) {
            VideoCutCompressActivity activity = activityRef.get();
            if (activity != null) {
                activity.finishProgress("出错了 onError：" + message);
            }
        }
    }

    private void startProgress() {
        // Marks the start time used by both the live progress text and the final elapsed time.
        startNanos = System.nanoTime();
        progressDialog = DialogUtil.showProgressDialog(this);
    }

    /**
     * A null or empty message closes the dialog silently, which is used on success and between
     * removal passes.
     */
    private void finishProgress(String message) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (!TextUtils.isEmpty(message)) {
            showElapsedResult(message);
        }
    }

    private void showElapsedResult(String message) {
        endNanos = System.nanoTime();
        // Nanoseconds divided by 1000 gives microseconds, the value passed to
        // DialogUtil.formatTime.
        long elapsedTime = (endNanos - startNanos) / 1000;
        DialogUtil.showResultDialog(this, message, DialogUtil.formatTime(elapsedTime, false));
    }

    private void updateProgress(int progress, long progressTime) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
            long nowNanos = System.nanoTime();
            // Shows wall time since startProgress, e.g. 2.5e9 ns gives "已处理2.50秒".
            progressDialog.setMessage(String.format(Locale.CHINA, "已处理%.02f秒", (nowNanos - startNanos) / 1E09));
        }
    }

    @Override
    public void run() {
        //视频播放时更新进度刷新 in ms
        try {
            IjkVideoView polled;
            // The player is read into a local each pass; the loop ends when playing is cleared or
            // the player is released.
            while (playing && (polled = player) != null) {
                currentPosition = polled.getCurrentPosition();
                // Seeks and view updates are posted to the UI thread through a view rather than
                // run on this thread.
                startTimeText.post(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy may have released the player since this was posted.
                        if (player == null) return;
                        editView.setPlayPosition(currentPosition);
                        // E.g. with start 5000 and end 9000, a poll at 5200 jumps to 9000 and
                        // disarms; a poll at 9400 re-arms for the next crossing.
                        if (segmentMode) {
                            if (seekAllowed && currentPosition > startPosition && currentPosition < endPosition) {
                                player.seekTo(endPosition);
                                seekAllowed = false;
                            }
                            if (!seekAllowed && (currentPosition > endPosition || currentPosition < startPosition)) {
                                seekAllowed = true;
                            }
                        } else {
                            // Past the kept range, playback pauses and the player is told it has
                            // completed.
                            if (currentPosition > endPosition) {
                                //停止播放
                                player.pause();
                                player.onCompletion();
                            }
                            // Before the kept range, playback jumps to its start once, re-arming
                            // after it passes startPosition.
                            if (seekAllowed && currentPosition < startPosition) {
                                seekAllowed = false;
                                player.seekTo(startPosition);
                            }
                            if (!seekAllowed && currentPosition > startPosition) {
                                seekAllowed = true;
                            }
                        }
                    }
                });
                // Selection edges are enforced only at this 500 ms granularity, so playback can
                // run about half a second past a boundary.
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        // Cleared first so the polling thread stops queuing work while teardown proceeds.
        playing = false;
        if (segmentSubscriber != null) {
            // Disposing stops any running command from calling back into this activity.
            segmentSubscriber.dispose();
        }
        if (cutSubscriber != null) {
            cutSubscriber.dispose();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

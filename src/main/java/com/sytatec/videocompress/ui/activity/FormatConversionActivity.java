/*
 * Plays a chosen video and converts it with FFmpeg into one of five container formats that the
 * user picks. onCreate reads the source path from the "path" intent extra, and initViews sets up
 * the player, the format tabs and the convert button. The tab handler stores the chosen position
 * in selectIndex, and buildOutputPath uses that position as the output extension. startConversion
 * runs the command through RxFFmpegInvoke and sends results to ConversionCallback. The callback
 * drives the progress dialog, charges one free use for non-VIP users and runs the media scanner.
 * It then posts an EventBus message that this activity's own subscriber turns into a return to
 * MainActivity.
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
import com.sytatec.videocompress.util.VideoUrlUtil;
import com.sytatec.videocompress.view.StandardVideoController;
import com.sytatec.videocompress.view.VideoControllerInterface;
import com.xinqidian.adcommon.dialog.CommonDialog;
import com.xinqidian.adcommon.util.RomUtils;
import com.xinqidian.adcommon.util.ToastUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FormatConversionActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView formatTab1;
    private TextView formatTab2;
    private TextView formatTab3;
    private TextView formatTab4;
    private TextView formatTab5;
    private IjkVideoView videoView;
    /**
     * format holds the source file's lower-cased extension, and videoPath is the source path taken
     * from the intent.
     */
    private String format, videoPath;
    /**
     * Position of the source extension in list, or -1 when the extension is none of the five.
     */
    private int index;
    /**
     * Output extensions in tab order: text1 to text5 map to positions 0 to 4, so selectIndex
     * indexes straight into this list.
     */
    private List<String> list = new ArrayList<>();
    private int selectIndex = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_format_conversion);

        StatusBarUtil.setStatusBar(getWindow());

        videoPath = getIntent().getStringExtra("path");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initViews();

    }


    private ProgressDialog progressDialog;
    /**
     * startTime is set in nanoseconds when the progress dialog opens; it is the base for both the
     * live elapsed-seconds message and the final result time.
     */
    private long startTime, endTime;
    private void initViews() {

        // Registered here and unregistered in onDestroy; this registration is what lets the "制作完成"
        // message, posted after the media scan, reach onMessageEvent.
        EventBus.getDefault().register(this);

        formatTab1 = findViewById(R.id.text1);
        formatTab1.setOnClickListener(this);
        formatTab2 = findViewById(R.id.text2);
        formatTab2.setOnClickListener(this);
        formatTab3 = findViewById(R.id.text3);
        formatTab3.setOnClickListener(this);
        formatTab4 = findViewById(R.id.text4);
        formatTab4.setOnClickListener(this);
        formatTab5 = findViewById(R.id.text5);
        formatTab5.setOnClickListener(this);

        videoView = findViewById(R.id.player);
        View view = findViewById(R.id.view);

        list.add("mp4");
        list.add("mkv");
        list.add("mov");
        list.add("flv");
        list.add("avi");

        StandardVideoController controller = new StandardVideoController(this);

        controller.setVideoControllerInterface(new VideoControllerInterface() {
        });

        videoView.setVideoController(controller);
        videoView.setPlayerConfig(new PlayerConfig.Builder()
                .autoRotate()
                .usingSurfaceView()
                .build());

        videoView.setUrl(VideoUrlUtil.getUrl(videoPath));
        videoView.setTitle(new File(videoPath).getName());

        // The extension is everything after the last dot, e.g. "/x/clip.MOV" gives "MOV", which
        // becomes "mov" below, so index becomes 2.
        format = videoPath.substring(videoPath.lastIndexOf(".") + 1, videoPath.length());
        format = format.toLowerCase();

        index = list.indexOf(format);

        // The default selection must not be the hidden tab: an mp4 source preselects mkv (position
        // 1), and every other case, including an unknown extension, preselects mp4 (position 0).
        if(index == 0){

            selectIndex = 1;

            formatTab2.setBackgroundResource(R.drawable.btn_bg);

        }else {

            selectIndex = 0;

            formatTab1.setBackgroundResource(R.drawable.btn_bg);

        }


        // The view with id "view" is hidden only when the source is mp4 or mkv; an unknown
        // extension (-1) leaves it visible.
        if(index ==0 || index ==1){
            view.setVisibility(View.GONE);
        }else {
            view.setVisibility(View.VISIBLE);
        }

        // 隐藏与源文件相同格式的选项
        switch (index){
            // With index -1 no case matches, and all five tabs stay visible.
            case 0:
                formatTab1.setVisibility(View.GONE);
                break;

            case 1:
                formatTab2.setVisibility(View.GONE);
                break;

            case 2:
                formatTab3.setVisibility(View.GONE);
                break;
            case 3:
                formatTab4.setVisibility(View.GONE);
                break;
            case 4:
                formatTab5.setVisibility(View.GONE);
                break;
        }

        findViewById(R.id.cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // VIP users convert without limit; others need a positive free count, which is
                // decremented in ConversionCallback.onFinish only after a finished run.
                if (RomUtils.isVip() || RomUtils.getFreeCount() > 0){

                    startConversion(buildConvertCommand());

                }else {

                    // Otherwise a dialog offers membership: confirming opens VipActivity1, and
                    // cancelling does nothing.
                    CommonDialog commonDialog = new CommonDialog(FormatConversionActivity.this, "您的免费使用次数已用完," +
                            "您可以成为高级用户无限次使用", "取消", "成为会员", "会员订阅");
                    commonDialog.setCallback(new CommonDialog.DialogCallback() {
                        @Override
                        public void onConfirm() {

                            startActivity(new Intent(FormatConversionActivity.this, VipActivity1.class));

                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show();

                }

            }
        });

        // If starting playback throws, the user sees a playback-error toast and the screen closes.
        try {

            videoView.start();

        } catch (Exception e) {

            e.printStackTrace();

            ToastUtils.show("播放错误");

            finish();

        }
    }

    @Override
    public void onClick(View view) {

        // Each tab clears every highlight, highlights itself and records its list position;
        // selectIndex is read only when the convert button builds the command.
        switch (view.getId()){
            case R.id.text1:

                resetTabBackgrounds();
                formatTab1.setBackgroundResource(R.drawable.btn_bg);
                selectIndex = 0;

                break;
            case R.id.text2:

                resetTabBackgrounds();
                formatTab2.setBackgroundResource(R.drawable.btn_bg);
                selectIndex = 1;

                break;
            case R.id.text3:

                resetTabBackgrounds();
                formatTab3.setBackgroundResource(R.drawable.btn_bg);
                selectIndex = 2;

                break;
            case R.id.text4:

                resetTabBackgrounds();
                formatTab4.setBackgroundResource(R.drawable.btn_bg);
                selectIndex = 3;

                break;
            case R.id.text5:

                resetTabBackgrounds();
                formatTab5.setBackgroundResource(R.drawable.btn_bg);
                selectIndex = 4;

                break;
        }

    }

    /**
     * Also resets the hidden tab, which has no visible effect.
     */
    private void resetTabBackgrounds(){

        formatTab1.setBackgroundResource(R.drawable.btn_bg1);
        formatTab2.setBackgroundResource(R.drawable.btn_bg1);
        formatTab3.setBackgroundResource(R.drawable.btn_bg1);
        formatTab4.setBackgroundResource(R.drawable.btn_bg1);
        formatTab5.setBackgroundResource(R.drawable.btn_bg1);
    }



    private String outputPath;
    /**
     * Builds "-y -i <source> <output>". The -y option lets FFmpeg overwrite an existing output
     * file, and with no codec options FFmpeg picks the container and default encoders from the
     * output extension. As a side effect it stores outputPath, which the callback later scans, or
     * deletes on cancel.
     */
    private String[] buildConvertCommand() {

        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-y");

        cmdList.append("-i");
        cmdList.append(videoPath);

        outputPath = buildOutputPath(videoPath);

        cmdList.append(outputPath);

        return cmdList.build();

    }

    private String buildOutputPath(String inputPath) {

        String str = inputPath.substring(0, inputPath.lastIndexOf(".")) + "@格式转换." + list.get(selectIndex);
        String file = str.substring(str.lastIndexOf("/") + 1, str.length());

        return FileUtil2.OUTPUT_DIR + file;

    }

    /**
     * Kept so that onDestroy can dispose the running subscription.
     */
    private ConversionCallback conversionCallback;

    private void startConversion(String[] commands) {

        // The progress dialog opens before the command starts, so startTime is set before any
        // progress callback reads it.
        showProgress();
        conversionCallback = new ConversionCallback(this);

        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands)
                .subscribe(conversionCallback);
    }

    /**
     * Static with a weak reference, so an FFmpeg job that is still running does not keep a
     * finished activity alive; every callback does nothing once the activity is gone.
     */
    public static class ConversionCallback extends RxFFmpegSubscriber {

        private WeakReference<FormatConversionActivity> activityRef;

        public ConversionCallback(FormatConversionActivity activity) {

            activityRef = new WeakReference<FormatConversionActivity>(activity);

        }

        @Override
        public void onFinish() {
            FormatConversionActivity activity = activityRef.get();
            if (activity != null) {

                // Passing null closes the progress dialog without a result dialog; on success the
                // user is told instead through the EventBus message.
                activity.onConversionDone(null);


                if(!TextUtils.isEmpty(activity.outputPath)){

                    if(!RomUtils.isVip()){


                        // The free use is charged only here, so cancelled or failed runs cost
                        // nothing.
                        RomUtils.setFreeCount(RomUtils.getFreeCount() - 1);

                    }

                    // The event is posted from the scan-completed listener, so the return to
                    // MainActivity waits until the scan of the new file has completed.
                    MediaScannerConnection.scanFile(activity,
                            new String[]{activity.outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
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
            FormatConversionActivity activity = activityRef.get();
            if (activity != null) {
                // Capped at 99 so the bar never shows completion before onFinish; a report of 100
                // shows as 99.
                activity.updateProgress(Math.min(progress, 99), progressTime);
            }
        }

        @Override
        public void onCancel() {
            FormatConversionActivity activity = activityRef.get();
            if (activity != null) {

                // Cancelling removes the partly written output before showing "已取消".
                FileUtil2.deleteFile(activity.outputPath);
                Log.i("123456取消", activity.outputPath);

                activity.onConversionDone("已取消");
            }
        }

        @Override
        public void onError(String message) {
            FormatConversionActivity activity = activityRef.get();
            if (activity != null) {
                // The FFmpeg error message is appended to the text shown in the result dialog.
                activity.onConversionDone("出错了 onError：" + message);
            }
        }
    }

    private void showProgress() {
        startTime = System.nanoTime();
        progressDialog = DialogUtil.showProgressDialog(this);
    }

    private void onConversionDone(String msg) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (!TextUtils.isEmpty(msg)) {
            showResult(msg);
        }
    }

    private void showResult(String msg) {
        // Dividing the nanosecond difference by 1000 gives microseconds, e.g. 3,000,000,000 ns
        // becomes 3,000,000, which is what formatTime receives.
        endTime = System.nanoTime();
        DialogUtil.showResultDialog(this, msg, DialogUtil.formatTime((endTime - startTime) / 1000, false));
    }

    /**
     * The message shows wall-clock seconds since showProgress rather than the progressTime that
     * FFmpeg reports, e.g. 2,500,000,000 ns shows "已处理2.50秒".
     */
    private void updateProgress(int progress, long progressTime) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
            progressDialog.setMessage(String.format(Locale.CHINA, "已处理%.02f秒",
                    (System.nanoTime() - startTime) / 1e9));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks matter because onDestroy clears videoView.
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event){
        // Only the exact "制作完成" string triggers this; any other String event on the bus is ignored
        // here.
        if(event.equals("制作完成")){

            ToastUtils.show("制作完成");
            // Starts MainActivity without finishing this activity.
            startActivity(new Intent(FormatConversionActivity.this, MainActivity.class));

        }
    }

    @Override
    protected void onDestroy() {
        // Disposing ends the subscription so callbacks stop reaching this activity; unregistering
        // from EventBus happens before super.onDestroy.
        if (conversionCallback != null) {
            conversionCallback.dispose();
        }
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

/*
 * Screen that previews one video passed in by intent (path, formatted size and an "m:s" duration),
 * offers output heights below the video's own, estimates each option's size and saving, and runs
 * an FFmpeg rescale through RxFFmpeg. onCreate reads the extras, then initViews reads the
 * metadata, the duration and the file length and wires the player and buttons, and then setupList
 * builds four lists that share one index, selectedIndex. The cut button checks the free-use count,
 * builds the command (which also sets outputPath) and starts the job. CompressSubscriber relays
 * progress, finish, cancel and error back through a weak reference. A finished job is scanned into
 * the media store, and an EventBus message then sends the user to MainActivity.
 */
package com.sytatec.videocompress.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dueeeke.videoplayer.player.IjkVideoView;
import com.dueeeke.videoplayer.player.PlayerConfig;
import com.sytatec.videocompress.MainActivity;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.adapter.FBLAdapter;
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
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompressActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private IjkVideoView player;
    /**
     * Index into the four lists below; both adapters' click listeners update it.
     */
    private int selectedIndex = 0;
    /**
     * Entry i of these four lists describes the same compression option, so they must stay the
     * same length and order.
     */
    private List<Integer> resolutionList = new ArrayList<>();
    private List<Integer> bitRateList = new ArrayList<>();
    private List<Integer> savedPercentList = new ArrayList<>();
    private List<Integer> estimatedSizeList = new ArrayList<>();
    private int[] resolutions;

    private int[] bitRates;

    private String inputPath;          //输入文件路径
    private String outputPath;         //输出文件路径

    private String inputSize;
    private File inputFile;
    private String timeLong;

    /**
     * Stays 0 when the duration extra is missing or does not parse.
     */
    private int durationSeconds;        //视频时长
    private int videoWidth;
    private int videoHeight;
    /**
     * Width over height, for example 1920/1080 = 1.777; stays 0 if the metadata did not parse.
     */
    private double ratio;
    private long startTime;             //开始时间
    private long endTime;               //结束时间
    private long fileLength;            //文件大小

    private CompressSubscriber compressSubscriber;
    private ProgressDialog progressDialog;

    private TextView wrongView;
    private TextView resolutionView;// 选择的分辨率文本

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compress);
        StatusBarUtil.setStatusBar(getWindow());
        inputPath = getIntent().getStringExtra("path");
        inputSize = getIntent().getStringExtra("size");
        timeLong = getIntent().getStringExtra("timeLong");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // initViews must run first, because setupList needs videoHeight, durationSeconds, both
        // resource arrays, recyclerView and player.
        initViews();
        setupList();
    }

    //根据视频的实际分辨率  查找对应的小于视频实际分辨率的 bir_rate 以及 resolution
    private void setupList() {
        //预计大小 需要跟视频时长相关
        int calculateBitRate = calculateBitRate();
        //计算预计大小
        estimateSize(calculateBitRate, durationSeconds);

        // Keeps only heights strictly below the video's own, in resource order; if the array held
        // 1080, 720 and 480 and the video were 720 high, only 480 would be kept.
        for (int i = 0; i < resolutions.length; i++) {
            if (resolutions[i] < videoHeight) {
                resolutionList.add(resolutions[i]);
            }
        }
        // Takes the first N entries of bitRates, where N is the number of heights kept, so
        // bitRateList is never longer than resolutionList.
        for (int i = 0; i < bitRates.length; i++) {
            if (bitRateList.size() < resolutionList.size()) {
                bitRateList.add(bitRates[i]);
            }
        }

        //通过计算总比特率 得到视频理论的总比特率
        for (int i = bitRateList.size() - 1; i >= 0; i--) {
            //最后一个比特率若大于理论的总比特率 则取理论总比特率的80%
            if (i == bitRateList.size() - 1) {
                // The last option's bit rate may not exceed the estimated source bit rate; with
                // 1237 kbit/s, any higher value becomes (int) 989.6 = 989.
                if (bitRateList.get(i) > calculateBitRate) {
                    bitRateList.set(i, (int) (calculateBitRate * 0.8));
                }
            } else {
                // The loop walks backwards, so entry i+1 is already final; an entry above its
                // successor drops to 80% of it. [2000, 1500, 1000] becomes [640, 800, 1000], so
                // the list never decreases.
                if (bitRateList.get(i) > bitRateList.get(i + 1)) {
                    bitRateList.set(i, (int) (bitRateList.get(i + 1) * 0.8));
                }
            }
        }

        // Each option's estimated output size, in KB.
        for (int i = 0; i < bitRateList.size(); i++) {
            // Estimated output sizes in KB.
            estimatedSizeList.add(estimateSize(bitRateList.get(i), durationSeconds));
        }

        for (int i = 0; i < estimatedSizeList.size(); i++) {
            // KB times 1024 gives bytes, the same unit as fileLength.
            savedPercentList.add(calculatePercent(estimatedSizeList.get(i) * 1024));
        }

        // This click listener only moves selectedIndex; the resolution label changes only through
        // the dialog.
        FBLAdapter adapter = new FBLAdapter(this, resolutionList, estimatedSizeList, savedPercentList, selectedIndex);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new FBLAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                selectedIndex = position;
            }
        });

        // With no height below the video's, the list is replaced by the message view, and the cut
        // button then does nothing.
        if (resolutionList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            wrongView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            wrongView.setVisibility(View.GONE);
        }

        // If playback fails to start, a toast is shown and the screen closes.
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("播放错误");
            finish();
        }
    }

    private void initViews() {
        inputFile = new File(inputPath);
        if (inputFile == null) finish();
        // Needed for onMessageEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        player = findViewById(R.id.player);
        wrongView = findViewById(R.id.wrong);
        bitRates = getResources().getIntArray(R.array.bit_rate);
        resolutions = getResources().getIntArray(R.array.resolving_power);
        TextView size = findViewById(R.id.size);
        size.setText(inputSize);
        TextView name = findViewById(R.id.name);
        name.setText(inputFile.getName());

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(inputPath);
        // Integer.parseInt throws NumberFormatException on a missing value, so unreadable metadata
        // leaves videoHeight at 0, no height is kept, and the message view shows.
        String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            mediaMetadataRetriever.release();
            videoWidth = Integer.parseInt(width);
            videoHeight = Integer.parseInt(height);
            ratio = Double.valueOf(width) / Double.valueOf(height);
            Log.i("123456d", ratio + "");
            Log.i("123456w", videoWidth + "");
            Log.i("123456h", videoHeight + "");
        } catch (NumberFormatException | IOException e) {
            e.printStackTrace();
        }

        //根据":"截取时分秒
        if (timeLong != null && timeLong.contains(":")) {
            // "3:25" splits into 3 and 25, giving 3 * 60 + 25 = 205 seconds.
            String[] s = timeLong.split(":");
            try {
                int minute = Integer.parseInt(s[0]);
                int second = Integer.parseInt(s[1]);
                durationSeconds = minute * 60 + second;
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }

        //计算文件大小
        // Size in bytes of the input file. calculatePercent divides by it.
        fileLength = inputFile.length();
        PlayerConfig playerConfig = new PlayerConfig.Builder()
                .autoRotate()//自动旋转屏幕
                .usingSurfaceView()//使用SurfaceView
                .build();
        StandardVideoController controller = new StandardVideoController(this);
        controller.setVideoControllerInterface(new VideoControllerInterface() {

        });
        player.setVideoController(controller);
        player.setPlayerConfig(playerConfig);
        String url = VideoUrlUtil.getUrl(inputPath);
        player.setUrl(url);
        player.setTitle(new File(inputPath).getName());//文件名

        // Opens the bottom sheet where the target height is picked.
        findViewById(R.id.fbl_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResolutionDialog();
            }
        });
        //弹出框选择压缩率
        resolutionView = findViewById(R.id.fbl_tv);
        //裁剪
        findViewById(R.id.cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no options there is nothing to compress.
                if (resolutionList.size() == 0) return;


                if (player != null) {
                    player.pause();
                }
                // A non-VIP user with no free uses left sees the membership dialog instead of
                // starting a job; the count is only decremented in CompressSubscriber.onFinish.
                if (!RomUtils.isVip() && RomUtils.getFreeCount() <= 0) {
                    CommonDialog commonDialog = new CommonDialog(CompressActivity.this, "您的免费使用次数已用完,您可以成为高级用户无限次使用",
                            "取消", "成为会员", "会员订阅");
                    commonDialog.setCallback(new CommonDialog.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(CompressActivity.this, VipActivity1.class));
                        }

                        @Override
                        public void onCancel() {
                        }
                    }).show();
                } else {
                    int verticalResolution = resolutionList.get(selectedIndex);
                    // For a height of 480 with ratio 1.777, this gives (int) 853.3 = 853.
                    int outputWidth = (int) (verticalResolution * ratio);
                    // buildCommand also assigns outputPath, which onFinish and onCancel read
                    // later.
                    final String[] commands = buildCommand("" + outputWidth, "" + verticalResolution, bitRateList.get(selectedIndex) + "");

                    startCompress(commands);
                }
            }
        });
    }

    private void showResolutionDialog() {
        // A bottom sheet that spans the screen width.
        final Dialog dialog = new Dialog(this, R.style.ActionChosePriceSheetDialogStyle);
        View view = View.inflate(this, R.layout.fbl_dialog, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);  //底部
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);  //宽度持平
        dialog.show();
        //点击取消
        view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //list
        RecyclerView listRecycler = view.findViewById(R.id.list_rv);
        listRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Unlike the adapter in setupList, this one gets bitRateList as its second list.
        FBLAdapter adapter = new FBLAdapter(this, resolutionList,bitRateList, savedPercentList, selectedIndex);
        listRecycler.setAdapter(adapter);
        adapter.setOnItemClickListener(new FBLAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The only place the label shows the chosen height; the sheet closes after one
                // pick.
                selectedIndex = position;
                resolutionView.setText(""+resolutionList.get(selectedIndex));
                dialog.dismiss();
            }
        });
    }

    /**
     * The result can be negative: a 500 KB, 60 s file gives (500 - 960) * 8 / 60 = -61.
     */
    private int calculateBitRate() {
        // Kilobytes over seconds, with 16 KB per second taken off first, times 8 gives kbit/s. A
        // 10240 KB, 60 s file gives (10240-960)*8/60 = 1237. A video under one second, or no
        // readable duration, counts as one second.
        int kilobytes = (int) (inputFile.length() / 1024);
        //计算比特率
        return (kilobytes - durationSeconds * 16) * 8 / Math.max(durationSeconds, 1);
    }

    /**
     * 预估大小
     */
    private int estimateSize(int bitRate, int durationSeconds) {
        // kbit/s times seconds over 8 gives KB, plus 16 KB per second, the same amount
        // calculateBitRate removes. For 989 kbit/s over 60 s: 59340 / 8 = 7417, and 7417 + 960 =
        // 8377 KB.
        return durationSeconds * bitRate / 8 + (32 / 2) * durationSeconds;
    }

    //输入文件大小   预计大小
    private int calculatePercent(long length) {
        // The 100L keeps the product in long. 8377 KB is 8578048 bytes; against a 10485760-byte
        // input this gives 100 - 81 = 19. A fileLength of 0 makes the long division throw
        // ArithmeticException.
        return 100 - (int) (100L * length / fileLength);
    }

    /**
     * 手动输入命令的方式
     *
     * @param width   输出宽度
     * @param height  输出高度
     * @param bitRate 比特率 (k)
     * @return commands
     */
    private String[] buildCommand(String width, String height, String bitRate) {
        Log.i("123456s", bitRate);
        Log.i("123456w", width);
        Log.i("123456h", height);
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        // -y overwrites an existing output file without asking.
        cmdList.append("-y");
        cmdList.append("-i");
        cmdList.append(inputPath);//输入文件
        cmdList.append("-vf");
        // Only the height sets the size; -2 makes FFmpeg derive a width that keeps the aspect
        // ratio and is even, so the width argument reaches only the log.
        cmdList.append("scale=-2:" + height);
        cmdList.append("-b");
        cmdList.append(bitRate+"k");// 码率|比特率
        // Assigning inside the call stores the path on the activity, where the subscriber reads
        // it.
        cmdList.append(outputPath = createOutputPath(inputPath));
        Log.i("123456",outputPath);
        return cmdList.build();
    }

    //给文件取名
    private String createOutputPath(String inputPath) {
        String path1 = inputPath.substring(0, inputPath.lastIndexOf("."));//去掉后缀
        String mResolution = String.valueOf(resolutionList.get(selectedIndex));//获取选择的分辨率
        String path2 = path1 + "@" + mResolution + "P" + inputPath.substring(inputPath.lastIndexOf("."), inputPath.length());
        return FileUtil2.OUTPUT_DIR + path2.substring(path2.lastIndexOf("/") + 1, path2.length());
    }

    private void startCompress(String[] commands) {
        // Runs before the job so startTime is set when the first progress callback arrives.
        showProgress();//显示进度框
        // Kept in a field so onDestroy can dispose the running job.
        compressSubscriber = new CompressSubscriber(this);
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands)
                .subscribe(compressSubscriber);
    }

    //显示进度框
    private void showProgress() {
        // Start mark read by both updateProgress and showResult.
        startTime = System.nanoTime();
        //进度框
        progressDialog = DialogUtil.showProgressDialog(this);
    }

    private void onCompressFinished(String errorMsg) {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        // Success passes null, so it only closes the dialog; cancel and error messages also open
        // the result dialog.
        if (!TextUtils.isEmpty(errorMsg)) {
            showResult(errorMsg);
        }
    }

    private void showResult(String errorMsg) {
        endTime = System.nanoTime();
        // Nanoseconds divided by 1000 gives microseconds, which is what formatTime receives.
        long elapsedTime = (endTime - startTime) / 1000;
        String dialogTitle = DialogUtil.formatTime(elapsedTime, false);
        DialogUtil.showResultDialog(this, errorMsg, dialogTitle);
    }

    /**
     * 更新进度条
     *
     * @param progress     进度
     * @param progressTime 已处理时长
     */
    private void updateProgress(int progress, long progressTime) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
            // The message shows wall-clock seconds since showProgress, not progressTime; 12.5e9 ns
            // gives "已处理12.50秒".
            progressDialog.setMessage(String.format(Locale.CHINA, "已处理%.02f秒", (System.nanoTime() - startTime) / 1000000000.0));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // player is null after onDestroy releases it.
        if (player != null) {
            player.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String s) {
        // Only the string posted after the media scan triggers navigation; any other string is
        // ignored.
        if (s.equals("制作完成")) {
            ToastUtils.show("制作完成");
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen stops a running job, so no callback reaches this screen after it.
        if (compressSubscriber != null) {
            compressSubscriber.dispose();
        }
        if (player != null) {
            // Nulling the field makes onResume and onPause skip the released player.
            player.release();
            player = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A static class holding a weak reference, so the running job does not keep the screen alive;
     * each callback does nothing once the activity is collected.
     */
    public static class CompressSubscriber extends RxFFmpegSubscriber {

        private WeakReference<CompressActivity> activityRef;

        public CompressSubscriber(CompressActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinish() {
            CompressActivity compressActivity = activityRef.get();
            if (compressActivity != null) {
                compressActivity.onCompressFinished(null);
                // An empty outputPath means no command was built, so nothing is counted or
                // scanned.
                if (!TextUtils.isEmpty(compressActivity.outputPath)) {
                    //非会员使用次数
                    if (!RomUtils.isVip()) {
                        // One free use is spent per finished job, for non-VIP users only.
                        RomUtils.setFreeCount(RomUtils.getFreeCount() - 1);
                    }
                    // The scan makes the new file visible to the media store; the completion event
                    // is posted only after the scan, and onMessageEvent receives it on the main
                    // thread.
                    MediaScannerConnection.scanFile(compressActivity, new String[]{compressActivity.outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            EventBus.getDefault().post("制作完成");
                        }
                    });
                }
            }
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            CompressActivity compressActivity = activityRef.get();
            if (compressActivity != null) {
                // Capped at 99 so the bar does not reach 100 before onFinish closes it.
                compressActivity.updateProgress(Math.min(progress, 99), progressTime);
            }
        }

        @Override
        public void onCancel() {
            CompressActivity compressActivity = activityRef.get();
            if (compressActivity != null) {
                // Removes the partial output of a cancelled job before reporting "已取消".
                FileUtil2.deleteFile(compressActivity.outputPath);
                compressActivity.onCompressFinished("已取消");
            }
        }

        @Override
        public void onError(String message) {
            CompressActivity compressActivity = activityRef.get();
            if (compressActivity != null) {
                // The error text is shown in the result dialog along with the elapsed time.
                compressActivity.onCompressFinished("出错了 onError：" + message);
            }
        }
    }
}

/*
 * Scans the output folder on a worker thread and turns each readable file into a StringTriple of
 * path, formatted size and formatted duration. The worker reverses the list and posts a Runnable
 * through the main-thread Handler. That Runnable hides the loading dialog, switches between the
 * list and the empty view, and attaches MyVideoAdapter. A tap opens the player unless the
 * extension is "avi". A long press stores the index in selectedPosition before showFileMenu runs,
 * and the rename and delete handlers later edit videoList at that index and redraw the adapter.
 * fileName and selectedPosition are shared between the long-press handler and the menu handlers.
 */
package com.sytatec.videocompress.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatec.videocompress.R;
import com.sytatec.videocompress.adapter.MyVideoAdapter;
import com.sytatec.videocompress.b.StringTriple;
import com.sytatec.videocompress.util.FileSizeUtil;
import com.sytatec.videocompress.util.FileUtil2;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.view.LoadingDialog;
import com.sytatec.videocompress.view.RenameDialog;
import com.xinqidian.adcommon.util.ToastUtils;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the non-empty files at the top level of FileUtil2.OUTPUT_DIR. Long-press opens a
 * bottom menu to rename, share or delete a file.
 */
public class MyVideo extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayout wrongLayout;

    private LoadingDialog loadingDialog;
    /**
     * Filled only by the worker thread before the adapter exists. After that it is changed only on
     * the main thread, through the adapter callbacks and menu handlers.
     */
    private List<StringTriple> videoList = new ArrayList<>();
    private MyVideoAdapter adapter;

    /**
     * The field is initialised when the activity is constructed on the main thread, so runnables
     * posted to it run there.
     */
    private Handler handler = new Handler();
    /**
     * Set by showFileMenu and read later by the rename and delete handlers.
     */
    private String fileName;
    /**
     * Index of the long-pressed row. It must be set before showFileMenu so that rename and delete
     * edit the matching list entry.
     */
    private int selectedPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarUtil.setStatusBar(getWindow());
        initViews();
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        recyclerView = findViewById(R.id.video_rv);
        wrongLayout = findViewById(R.id.wrong);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The dialog stays up until the worker's posted Runnable dismisses it.
        loadingDialog.show();
        new VideoLoadThread().start();
    }

    private void showFileMenu(String path){
        // Full-width sheet pinned to the bottom edge, with its height wrapping the menu layout.
        final Dialog dialog = new Dialog(this, R.style.ActionChosePriceSheetDialogStyle);
        View view = View.inflate(this, R.layout.video_more_dialog, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        final File file = new File(path);
        fileName = file.getName();

        TextView nameView = view.findViewById(R.id.name);
        nameView.setText(fileName);

        view.findViewById(R.id.audio_rename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips only the last extension. For example, "clip.mp4" becomes "clip",
                // "a.b.mp4" becomes "a.b", and a name without a dot is used whole.
                String baseName;
                if (fileName.contains(".")){
                    baseName = fileName.substring(0, fileName.lastIndexOf("."));
                }else{
                    baseName = fileName;
                }
                RenameDialog renameDialog = new RenameDialog(MyVideo.this, baseName, false);
                renameDialog.setOnRenameListener(new RenameDialog.OnRenameListener() {
                    @Override
                    public void onRename(String newName) {
                        //更改文件名
                        int result = FileUtil2.renameFile(path, newName + "." + FileUtil2.getFileExtension(fileName));

                        if (result == 0){
                            // only the file name part is replaced, not matching text in the folders
                            String newPath = path.substring(0, path.lastIndexOf("/") + 1) + newName + "." + FileUtil2.getFileExtension(fileName);
                            videoList.get(selectedPosition).setPath(newPath);
                            adapter.notifyDataSetChanged();
                            ToastUtils.show("更名成功");
                            //android 多媒体文件夹更新
                            MediaScannerConnection.scanFile(MyVideo.this, new String[] { newPath }, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });
                            // The bottom menu is closed only on success; any nonzero result leaves
                            // it open.
                            dialog.dismiss();
                        } else if (result == 5){
                            ToastUtils.show("该文件名已存在");
                        } else if (result == 4){
                            ToastUtils.show("文件名没有改变");
                        } else if (result == 3){
                            ToastUtils.show("文件名不能空");
                        } else {
                            ToastUtils.show("更名失败");
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
            }
        });
        view.findViewById(R.id.audio_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //分享文件
                new Share2.Builder(MyVideo.this)
                        .setContentType("video/*")
                        .setShareFileUri(FileUtil.getFileUri(MyVideo.this, "video/*", new File(path)))
                        .build()
                        .shareBySystem();
            }
        });
        view.findViewById(R.id.audio_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //删除文件并刷新列表
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // The quoted name is the one captured when the menu opened.
                builder.setMessage("你确定要删除“" + fileName + "”吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the file, removes the entry at the long-pressed index, and
                        // redraws the whole list.
                        FileUtil2.deleteFile(path);
                        videoList.remove(selectedPosition);
                        adapter.notifyDataSetChanged();
                        ToastUtils.show("删除成功");
                    }
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Looks only at the top level of the folder and skips subfolders and zero-length files. Each
     * match is appended to videoList without clearing it first. A file whose duration lookup or
     * formatting throws IllegalArgumentException is left out, and the scan goes on. A missing
     * folder or a null listing adds nothing.
     */
    public void getVideo(String path){
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        if (files[i].length() > 0){
                            try {
                                String duration = FileUtil2.getDuration(files[i].getPath());
                                String time = FileUtil2.formatDuration(duration);
                                StringTriple video = new StringTriple(files[i].getPath(), FileSizeUtil.formatFileSize(files[i].length()), time);
                                videoList.add(video);
                            }catch (IllegalArgumentException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the folder scan and the duration reads off the main thread.
     */
    class VideoLoadThread extends Thread {

        @Override
        public void run() {
            getVideo(FileUtil2.OUTPUT_DIR);
            // Reverses the order in which listFiles returned the entries.
            Collections.reverse(videoList);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();

                    // An empty scan shows the placeholder layout instead of the list. The adapter
                    // is still attached below.
                    if (videoList == null || videoList.size() == 0){
                        recyclerView.setVisibility(View.GONE);
                        wrongLayout.setVisibility(View.VISIBLE);
                    }else{
                        recyclerView.setVisibility(View.VISIBLE);
                        wrongLayout.setVisibility(View.GONE);
                    }

                    adapter = new MyVideoAdapter(MyVideo.this, videoList);
                    recyclerView.setAdapter(adapter);
                    adapter.setOnVideoItemListener(new MyVideoAdapter.OnVideoItemListener() {
                        @Override
                        public void onItemClick(int position) {
                            String path = videoList.get(position).getPath();
                            // Takes the text after the last dot; for example, "a.avi" gives "avi".
                            // The comparison is case-sensitive, so "AVI" goes to the player.
                            String format = path.substring((path.lastIndexOf(".") + 1), path.length());
                            if (format.equals("avi")){
                                ToastUtils.show("不支持直接播放哦,请在手机相册或文件夹中打开");
                            }else{
                                Intent intent = new Intent(MyVideo.this, VideoPlayActivity.class);
                                intent.putExtra("path", path);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onItemLongClick(int position) {
                            // Stored before the menu opens, because the menu's rename and delete
                            // handlers index videoList with it.
                            selectedPosition = position;
                            String path = videoList.get(position).getPath();
                            showFileMenu(path);
                        }
                    });
                }
            };
            handler.post(runnable);
        }
    }

}

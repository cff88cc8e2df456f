/*
 * Lists the device's videos in a three-column grid and forwards the chosen one to an editing
 * screen picked by the launching intent's "type" extra. A background thread calls
 * FileUtil2.loadVideos while the loading dialog shows. It then posts a runnable through a
 * main-thread Handler that fills the shared list, picks the grid or the empty view and installs
 * the adapter. Item taps store an index into that list, and the next button reads it to build the
 * intent.
 */
package com.sytatec.videocompress.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.sytatec.videocompress.R;
import com.sytatec.videocompress.adapter.VideoRecycleAdapter;
import com.sytatec.videocompress.b.StringTriple;
import com.sytatec.videocompress.util.FileUtil2;
import com.sytatec.videocompress.util.StatusBarUtil;
import com.sytatec.videocompress.view.LoadingDialog;
import com.xinqidian.adcommon.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectVideoActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private List<StringTriple> videoList = new ArrayList<>();
    /**
     * Written by the loader thread and read only inside the runnable it posts, so the list is
     * copied into videoList on the main thread.
     */
    private List<StringTriple> loadedVideos;
    /**
     * Built during construction on the main thread, so posted runnables run on the UI thread where
     * views may be touched.
     */
    private Handler handler = new Handler();
    private VideoRecycleAdapter adapter;
    /**
     * -1 means nothing chosen yet; adapter clicks overwrite it with an index into videoList.
     */
    private int selectedPosition =-1;
    private LinearLayout emptyView;
    private LoadingDialog loadingDialog;
    /**
     * Values 1 to 4 choose the target screen. The default -1 or any other value makes the next
     * button do nothing once a video is picked.
     */
    private int selectType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectType=getIntent().getIntExtra("type",-1);

        initViews();

        StatusBarUtil.setStatusBar(getWindow());
    }

    private void initViews() {
        loadingDialog=new LoadingDialog(this);

        recyclerView=findViewById(R.id.rv);
        recyclerView.setLayoutManager(new GridLayoutManager(this,3));
        emptyView=findViewById(R.id.wrong);

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Until the adapter is installed and an item is tapped, this stays -1 and only a
                // toast is shown.
                if(selectedPosition==-1){
                    ToastUtils.show("请选择要视频");
                }else {
                    // Each target gets only the extras its case adds.
                    switch (selectType){
                        case 1:
                            Intent intent=new Intent(SelectVideoActivity.this, VideoCutCompressActivity.class);
                            intent.putExtra("path",videoList.get(selectedPosition).getPath());
                            startActivity(intent);
                            break;
                        case 2:
                            Intent intent1=new Intent(SelectVideoActivity.this, CutActivity.class);
                            intent1.putExtra("path",videoList.get(selectedPosition).getPath());
                            intent1.putExtra("timeLong",videoList.get(selectedPosition).getDuration());
                            startActivity(intent1);
                            break;
                        case 3:
                            Intent intent2=new Intent(SelectVideoActivity.this, CompressActivity.class);
                            intent2.putExtra("path",videoList.get(selectedPosition).getPath());
                            intent2.putExtra("timeLong",videoList.get(selectedPosition).getDuration());
                            // The compress screen is the only target that also gets the file size.
                            intent2.putExtra("size",videoList.get(selectedPosition).getSize());
                            startActivity(intent2);
                            break;
                        case 4:
                            Intent intent3=new Intent(SelectVideoActivity.this, FormatConversionActivity.class);
                            intent3.putExtra("path",videoList.get(selectedPosition).getPath());
                            startActivity(intent3);
                            break;
                    }
                }

            }
        });

        // Shown before the thread starts and dismissed only inside the posted runnable, so it
        // covers the whole scan.
        loadingDialog.show();

        new VideoLoadThread().start();
    }

    class VideoLoadThread extends Thread{

        @Override
        public void run(){
            // Measures how long the scan takes, in milliseconds, and logs the difference.
            long time=System.currentTimeMillis();
            // The scan runs off the main thread so the dialog stays responsive while loading.
            loadedVideos=FileUtil2.loadVideos(SelectVideoActivity.this);
            Log.i("时长",System.currentTimeMillis()-time+"");
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    // Appending to the existing list keeps the reference the adapter is built with
                    // below.
                    videoList.addAll(loadedVideos);

                    // With no videos the grid is hidden and the empty view is shown instead.
                    if(videoList==null || videoList.size()==0){
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // The adapter is created only after loading, so taps cannot happen before
                    // videoList is filled.
                    adapter=new VideoRecycleAdapter(SelectVideoActivity.this,videoList,true);
                    recyclerView.setAdapter(adapter);
                    adapter.setListener(new VideoRecycleAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            selectedPosition=position;
                        }
                    });
                }
            };

            // Hands the UI work back to the main thread; the loader thread ends right after
            // posting.
            handler.post(runnable);
        }
    }
}

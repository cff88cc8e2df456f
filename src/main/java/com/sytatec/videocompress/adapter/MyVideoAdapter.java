/*
 * Lists saved videos from StringTriple rows, each showing the file name, the size text and the
 * duration text as given. Taps and long taps go to one OnVideoItemListener with the row's current
 * adapter position. The long tap returns true, so no plain click follows it. The adapter keeps the
 * caller's list itself, so removals or renames by the caller appear only after the caller notifies
 * the adapter.
 */
package com.sytatec.videocompress.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytatec.videocompress.R;
import com.sytatec.videocompress.b.StringTriple;

import java.io.File;
import java.util.List;

/**
 * Rows of the made videos: label is the path, value the size, extra the duration.
 */
public class MyVideoAdapter extends RecyclerView.Adapter<MyVideoAdapter.ViewHolder> {
    private Context context;
    private List<StringTriple> videos;
    private OnVideoItemListener onVideoItemListener;

    public MyVideoAdapter(Context context, List<StringTriple> videos) {
        this.context = context;
        this.videos = videos;
    }

    public void setOnVideoItemListener(OnVideoItemListener onVideoItemListener) {
        this.onVideoItemListener = onVideoItemListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_my_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        StringTriple video = videos.get(position);
        // Only the name after the last separator is shown, e.g. ".../output/a.mp4" shows as
        // "a.mp4".
        holder.name.setText(new File(video.getPath()).getName());
        holder.size.setText(video.getSize());
        holder.time.setText(video.getDuration());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so the index stays right after rows
                // above it are removed or added.
                onVideoItemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onVideoItemListener.onItemLongClick(holder.getAdapterPosition());
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView size;
        TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            size = itemView.findViewById(R.id.size);
            time = itemView.findViewById(R.id.time);
        }
    }

    public interface OnVideoItemListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}

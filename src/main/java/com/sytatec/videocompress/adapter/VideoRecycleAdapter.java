/*
 * Picker grid over StringTriple videos: each cell loads a thumbnail from the file path with Glide
 * and shows the duration and size text. selectedPosition holds the single chosen cell, and bind
 * shows the check view only for that cell. A tap refreshes the previously chosen cell and the new
 * one, then hands the new position to the listener set through setListener.
 */
package com.sytatec.videocompress.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sytatec.videocompress.R;
import com.sytatec.videocompress.b.StringTriple;

import java.io.File;
import java.util.List;

/**
 * Grid of the device's videos: label is the path, value the size, extra the duration. A tap marks
 * that cell as the chosen one and reports its position.
 */
public class VideoRecycleAdapter extends RecyclerView.Adapter<VideoRecycleAdapter.ViewHolder> {
    private Context context;
    private List<StringTriple> videos;
    /**
     * -1 means nothing is chosen, so no cell shows its check view on first display.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    // The only caller passes true (cells can be chosen); nothing here depends on it.
    public VideoRecycleAdapter(Context context, List<StringTriple> videos, boolean selectable) {
        this.context = context;
        this.videos = videos;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        StringTriple video = videos.get(position);
        Glide.with(context).load(Uri.fromFile(new File(video.getPath()))).into(holder.image);
        holder.time.setText(video.getDuration());
        holder.size.setText(video.getSize());
        // Set both ways on every bind, because a recycled cell may still show the check from its
        // previous position.
        holder.selected.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int old = selectedPosition;
                selectedPosition = holder.getAdapterPosition();
                // Nothing was chosen before the first tap (-1).
                if (old != -1) {
                    notifyItemChanged(old);
                }
                // Tapping the chosen cell again keeps it chosen and refreshes it, rather than
                // clearing the choice.
                notifyItemChanged(selectedPosition);
                listener.onItemClick(selectedPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView time;
        TextView size;
        ImageView selected;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            time = itemView.findViewById(R.id.time);
            size = itemView.findViewById(R.id.size);
            selected = itemView.findViewById(R.id.selected);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}

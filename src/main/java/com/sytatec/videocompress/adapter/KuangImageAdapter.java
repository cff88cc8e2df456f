/*
 * Single-choice row of icons, one per drawable id in the array. The chosen cell gets a translucent
 * background and every other cell a transparent one, and the first item counts as chosen before
 * any tap. A tap updates selected, refreshes just the previous and new cells, then tells the
 * listener; the adapter itself remembers which one is chosen.
 */
package com.sytatec.videocompress.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytatec.videocompress.R;

/**
 * Horizontal row of crop-ratio icons; the chosen one gets a background, position 0 at start.
 */
public class KuangImageAdapter extends RecyclerView.Adapter<KuangImageAdapter.ViewHolder> {
    private Context context;
    private int[] icons;
    /**
     * Starts at 0, so the first icon is marked before any tap, and tapping it still reports
     * position 0.
     */
    private int selected = 0;
    private OnItemClickListener onItemClickListener;

    public KuangImageAdapter(Context context, int[] icons) {
        this.context = context;
        this.icons = icons;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_kuang, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.image.setImageResource(icons[position]);
        // Both colours are set on every bind because a recycled view keeps the background from its
        // last position.
        holder.itemView.setBackgroundColor(position == selected ? 0x66FFB300 : 0x00000000);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the old and new cells are rebound. Tapping the chosen cell again makes both
                // calls hit the same position.
                int old = selected;
                selected = holder.getAdapterPosition();
                notifyItemChanged(old);
                notifyItemChanged(selected);
                onItemClickListener.onItemClick(selected);
            }
        });
    }

    @Override
    public int getItemCount() {
        return icons.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}

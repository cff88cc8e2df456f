/*
 * Binds three parallel lists, heights, values and percents, read by the same position, into a
 * single-choice list. getItemCount uses heights alone, so values or percents with fewer entries
 * throw on bind. Each row shows the height with a "P" suffix, the bare value, a "saved N%" label,
 * and a selected or unselected icon. A tap stores the tapped position, redraws every row so only
 * one shows the selected icon, then reports the position to the listener.
 */
package com.sytatec.videocompress.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytatec.videocompress.R;

import java.util.List;

/**
 * One row per output height with its value and the percent saved. The value is shown as a bare
 * number: one caller passes estimated sizes in KB, the other bit rates in kbit/s.
 */
public class FBLAdapter extends RecyclerView.Adapter<FBLAdapter.ViewHolder> {
    private Context context;
    private List<Integer> heights;
    private List<Integer> values;
    private List<Integer> percents;
    /**
     * Index of the marked row, taken from the constructor. A value outside 0..size-1 leaves every
     * row unmarked until the first tap.
     */
    private int selected;
    private OnItemClickListener onItemClickListener;

    public FBLAdapter(Context context, List<Integer> heights, List<Integer> values, List<Integer> percents, int selected) {
        this.context = context;
        this.heights = heights;
        this.values = values;
        this.percents = percents;
        this.selected = selected;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_fbl, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // E.g. a height of 720 shows as "720P", and a percent of 40 as "节省40%".
        holder.height.setText(heights.get(position) + "P");
        holder.value.setText(String.valueOf(values.get(position)));
        holder.percent.setText("节省" + percents.get(position) + "%");
        holder.mark.setImageResource(position == selected ? R.drawable.selected_icon : R.drawable.unselected_icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is used instead of the bound position because the click
                // listener outlives rebinding. notifyDataSetChanged then rebinds all rows, which
                // clears the old mark without tracking which row had it.
                selected = holder.getAdapterPosition();
                notifyDataSetChanged();
                onItemClickListener.onItemClick(selected);
            }
        });
    }

    @Override
    public int getItemCount() {
        return heights.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView height;
        TextView value;
        TextView percent;
        ImageView mark;

        ViewHolder(View itemView) {
            super(itemView);
            height = itemView.findViewById(R.id.height);
            value = itemView.findViewById(R.id.value);
            percent = itemView.findViewById(R.id.percent);
            mark = itemView.findViewById(R.id.mark);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}

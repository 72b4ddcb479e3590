package com.dorsara.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the title and icon of one row_layout row for StreamsAdapter.
 */
public class StreamsViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView imageView;

    public StreamsViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        imageView = itemView.findViewById(R.id.image);
    }
}

/*
 * A RecyclerView adapter over the Stream list passed to its constructor; insert, remove and
 * replace change that same list and notify the view of each change. Each row shows the stream name
 * and an icon picked from its URI.
 */
package com.dorsara.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StreamsAdapter extends RecyclerView.Adapter<StreamsViewHolder> {


    List<Stream> list;
    Context context;

    public StreamsAdapter(List<Stream> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public StreamsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem = layoutInflater.inflate(R.layout.row_layout, parent, false);
        return new StreamsViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(StreamsViewHolder holder, int position) {
        holder.title.setText(list.get(position).name);
        // A URI ending in "..." gets the add icon, and any other URI gets the movie icon.
        if (list.get(position).uri.endsWith("...")) {
            holder.imageView.setImageResource(
                    android.R.drawable.ic_input_add);
        } else {
            holder.imageView.setImageResource(
                    R.drawable.ic_action_movie);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public Stream get(int position) {
        return list.get(position);
    }

    public void insert(int position, Stream stream) {
        list.add(position, stream);
        notifyItemInserted(position);
    }

    /**
     * The stream must be in the list. Otherwise indexOf returns -1, and list.remove throws.
     */
    public void remove(Stream stream) {
        int adapterPosition = list.indexOf(stream);
        list.remove(adapterPosition);
        notifyItemRemoved(adapterPosition);
    }

    /**
     * Matches by id, then removes the old item and inserts the new one at the same index. Only the
     * first match is replaced, and with no match the list is left unchanged.
     */
    public void replace(Stream stream) {
        for (Stream item : list) {
            if (item.getId().equals(stream.getId())) {
                int adapterPosition = list.indexOf(item);
                remove(item);
                insert(adapterPosition, stream);
                break;
            }
        }
    }

}

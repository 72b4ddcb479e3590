package com.dorsara.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamsAdapterTest {

    private static Stream stream(long id, String name, String uri) {
        Stream s = new Stream(name, uri);
        s.setId(id);
        return s;
    }

    @Test
    public void bindsRowsAndInsertsRemovesReplaces() {
        Context context = RuntimeEnvironment.getApplication();
        Stream cam = stream(1, "cam", "srt://h:1");
        // The last row is bound with the add icon rather than the movie icon.
        Stream add = stream(2, "New stream", "...");
        List<Stream> list = new ArrayList<>(Arrays.asList(cam, add));
        StreamsAdapter adapter = new StreamsAdapter(list, context);
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("+" + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.add("-" + start);
            }
        });

        // Any parent works for inflation; the view type is 0.
        StreamsViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("cam", holder.title.getText().toString());
        assertEquals(R.drawable.ic_action_movie, shadowOf(holder.imageView.getDrawable()).getCreatedFromResId());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(android.R.drawable.ic_input_add, shadowOf(holder.imageView.getDrawable()).getCreatedFromResId());

        Stream other = stream(3, "other", "sldp://h/live");
        adapter.insert(1, other);
        Stream renamed = stream(3, "renamed", "sldp://h/live2");
        // Replace finds the row by id 3 and reports it as a removal then an insertion at the same
        // position.
        adapter.replace(renamed);
        // An unknown id changes nothing and sends no event.
        adapter.replace(stream(9, "missing", "srt://h:9"));
        adapter.remove(cam);
        // The adapter edits the list it was given, so the caller's list shows every change.
        assertEquals(Arrays.asList(renamed, add), list);
        assertEquals(2, adapter.getItemCount());
        // Order: insert at 1; replace as remove and insert at 1; removal of cam at 0.
        assertEquals(Arrays.asList("+1", "-1", "+1", "-0"), events);
    }
}

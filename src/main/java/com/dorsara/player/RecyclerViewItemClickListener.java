/*
 * Callback pair for item clicks and long clicks, each receiving a view and an int.
 */
package com.dorsara.player;

import android.view.View;

public interface RecyclerViewItemClickListener{

    void onClick(View view, int i);

    void onLongClick(View view, int i);
}

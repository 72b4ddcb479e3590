/*
 * A Presentation for a given secondary Display whose content is a single empty FrameLayout, which
 * callers reach through getRoot to add their own views. getRoot returns null until onCreate has
 * run.
 */
package com.dorsara.player;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.FrameLayout;

public class DisplayEx extends Presentation {
    Context context;
    FrameLayout root;

    public DisplayEx(Context context, Display display) {
        super(context, display);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(context);
        setContentView(root);
    }

    public FrameLayout getRoot() {
        return root;
    }
}

package com.dorsara.player;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.orm.SugarContext;

/**
 * Starts what the screens rely on: Sugar ORM for the Stream table and blankj's Utils, which
 * SPStaticUtils and BarUtils need.
 */
public class PlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        Utils.init(this);
    }
}

package com.dorsara.player;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.orm.SugarContext;
import com.dorsara.player.upgrade.custom.CustomUpdateParser;
import com.xuexiang.xupdate.XUpdate;

/**
 * Starts what the screens rely on: Sugar ORM for the Stream table, blankj's Utils, which
 * SPStaticUtils and BarUtils need, and the update client with the app's parser.
 */
public class PlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        Utils.init(this);
        XUpdate.get().setIUpdateParser(new CustomUpdateParser()).init(this);
    }
}

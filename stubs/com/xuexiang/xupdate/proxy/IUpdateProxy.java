/*
 * Stands for XUpdate's IUpdateProxy (com.xuexiang:xupdate-lib), which is not served: what a
 * prompter may do with the update it shows.
 */
package com.xuexiang.xupdate.proxy;

import android.content.Context;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdateProxy {
    Context getContext();

    /** Fetches the package at the update's download address. */
    void startDownload(UpdateEntity updateEntity);

    /** Remembers the version so later checks do not offer it again. */
    void ignoreVersion(UpdateEntity updateEntity);
}

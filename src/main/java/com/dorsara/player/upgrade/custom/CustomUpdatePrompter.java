package com.dorsara.player.upgrade.custom;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dorsara.player.R;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdatePrompter;
import com.xuexiang.xupdate.proxy.IUpdateProxy;

/**
 * Offers the version found with its notes and the download; Ignore is offered only when the update
 * may be skipped.
 */
public class CustomUpdatePrompter implements IUpdatePrompter {

    @Override
    public void showPrompt(UpdateEntity updateEntity, IUpdateProxy updateProxy) {
        Context context = updateProxy.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.update_title, updateEntity.getVersionName()))
                .setMessage(updateEntity.getUpdateContent())
                .setPositiveButton(R.string.update_download, (dialog, which) -> updateProxy.startDownload(updateEntity));
        if (updateEntity.isIgnorable()) {
            builder.setNegativeButton(R.string.update_ignore, (dialog, which) -> updateProxy.ignoreVersion(updateEntity));
        }
        builder.show();
    }
}

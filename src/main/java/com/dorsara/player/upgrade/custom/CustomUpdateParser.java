/*
 * Converts an update-check JSON string into the XUpdate UpdateEntity. JsonUtil deserialises it
 * into CustomResult, and each field is copied onto the entity. The direct form and the callback
 * form both go through getParseResult.
 */
package com.dorsara.player.upgrade.custom;

import com.dorsara.player.upgrade.entity.CustomResult;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.listener.IUpdateParseCallback;
import com.xuexiang.xupdate.proxy.IUpdateParser;
import com.xuexiang.xutil.net.JsonUtil;

public class CustomUpdateParser implements IUpdateParser {

    @Override
    public UpdateEntity parseJson(String json) throws Exception {
        return getParseResult(json);
    }

    private UpdateEntity getParseResult(String json) {
        CustomResult customResult = JsonUtil.fromJson(json, CustomResult.class);
        // When JsonUtil yields null, both forms produce null, and the callback form passes that
        // null on to onParseResult.
        if (customResult != null) {
            return new UpdateEntity()
                    .setHasUpdate(customResult.HasUpdate)
                    .setIsIgnorable(customResult.IsIgnorable)
                    .setVersionCode(customResult.VersionCode)
                    .setVersionName(customResult.VersionName)
                    .setUpdateContent(customResult.ModifyContent)
                    .setDownloadUrl(customResult.DownloadUrl)
                    .setSize(customResult.ApkSize);
        }
        return null;
    }

    @Override
    public void parseJson(String json, IUpdateParseCallback callback) throws Exception {
        callback.onParseResult(getParseResult(json));
    }

    @Override
    public boolean isAsyncParser() {
        // Reports this parser as not asynchronous.
        return false;
    }
}

/*
 * Stands for XUpdate's IUpdateParseCallback (com.xuexiang:xupdate-lib), which is not served.
 */
package com.xuexiang.xupdate.listener;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdateParseCallback {
    void onParseResult(UpdateEntity updateEntity);
}

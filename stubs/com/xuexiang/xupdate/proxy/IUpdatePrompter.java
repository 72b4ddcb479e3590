/*
 * Stands for XUpdate's IUpdatePrompter (com.xuexiang:xupdate-lib), which is not served: shows the
 * update found and lets the user act on it through the proxy.
 */
package com.xuexiang.xupdate.proxy;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdatePrompter {
    void showPrompt(UpdateEntity updateEntity, IUpdateProxy updateProxy);
}

/*
 * Holds the update-check response fields that JsonUtil fills and CustomUpdateParser copies into an
 * UpdateEntity.
 */
package com.dorsara.player.upgrade.entity;

import java.io.Serializable;

public class CustomResult implements Serializable {
    public boolean HasUpdate;
    public boolean IsIgnorable;
    public String DownloadUrl;
    public String VersionName;
    public int VersionCode;
    public String ModifyContent;
    public long ApkSize;
}

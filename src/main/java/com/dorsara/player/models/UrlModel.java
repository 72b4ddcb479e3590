package com.dorsara.player.models;

/**
 * One entry of the URL-list server's answer: a camera or monitor stream of the organization.
 */
public class UrlModel {
    private String type;
    private String mode;
    private int number;
    private String url;

    public String getType() {
        return type;
    }

    public String getMode() {
        return mode;
    }

    public int getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }
}

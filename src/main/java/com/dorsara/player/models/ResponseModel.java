package com.dorsara.player.models;

import java.util.ArrayList;

/**
 * The URL-list server's answer: success with the entries in data, or failure with a message.
 */
public class ResponseModel {
    private boolean success;
    private String message;
    private ArrayList<UrlModel> data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<UrlModel> getData() {
        return data;
    }
}

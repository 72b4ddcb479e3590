/*
 * Holds a single priority value, which Gson reads and writes under the JSON key "Priority".
 */
package com.android.linkboost.multi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccPriority {

    @Expose
    @SerializedName("Priority")
    public int priority;

    public void setPriority(int priority) {
        this.priority = priority;
    }
}

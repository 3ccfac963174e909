/*
 * Wraps the boolean read from diga_enabled; a missing key leaves it false, and setState overwrites
 * it.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DigaStatus {

    @Expose
    @SerializedName("diga_enabled")
    private boolean isDigaEnabled;

    public boolean isDigaEnabled() {
        return isDigaEnabled;
    }

    public void setState(boolean digaEnabled) {
        isDigaEnabled = digaEnabled;
    }
}

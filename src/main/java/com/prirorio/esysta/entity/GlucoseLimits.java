package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's glucose target range in mg/dL, as the portal sends it in the profile and receives it
 * at registration and in POST /profile/glucose_limits/.
 */
public class GlucoseLimits {

    @Expose
    @SerializedName("low")
    private int low;

    @Expose
    @SerializedName("high")
    private int high;

    public GlucoseLimits(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public int getLow() {
        return low;
    }

    public int getHigh() {
        return high;
    }
}

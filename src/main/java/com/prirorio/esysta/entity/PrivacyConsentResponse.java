/*
 * Wraps the integer Gson reads from a response's "message" key; it can also be built directly with
 * that value.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.SerializedName;

public class PrivacyConsentResponse {

    @com.google.gson.annotations.Expose
    @SerializedName("message")
    private int statusResponse;

    public PrivacyConsentResponse(final int statusResponse) {
        this.statusResponse = statusResponse;
    }

    public int getstatusResponse() {
        return statusResponse;
    }
}

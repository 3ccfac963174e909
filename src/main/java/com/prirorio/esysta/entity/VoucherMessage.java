package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The answer to POST /profile/voucher/: "message" when the voucher was accepted, "error" in the
 * body of a refusal. Both texts are shown to the user as they come.
 */
public class VoucherMessage {

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("error")
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}

package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JSON body sending the code under the key "voucher".
 */
public class VoucherCode {
    @Expose
    @SerializedName("voucher")
    private String voucherCode;

    /**
     * Constructor
     *
     * @param voucherCode A string containing the coded information.
     */
    public VoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }
}

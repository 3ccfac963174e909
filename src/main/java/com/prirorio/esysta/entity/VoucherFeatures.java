package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;

/**
 * Holds times in Unix seconds; the getters return milliseconds.
 */
public class VoucherFeatures {
    @Expose
    private long assistant;

    @Expose
    private long connect;

    /**
     * Constructor
     *
     * @param assistant Unix time in seconds for the assistant feature.
     * @param connect   Unix time in seconds for the connect feature.
     */
    public VoucherFeatures(long assistant, long connect) {
        this.assistant = assistant;
        this.connect = connect;
    }

    /**
     * For example, 1700000000 s becomes 1700000000000 ms. The product is long, so it does not
     * overflow int, and 0 stays 0.
     */
    private long unixTimeInMillis(long unixTime) {
        return unixTime * 1000;
    }

    public long getAssistant() {
        return unixTimeInMillis(assistant);
    }

    public long getConnect() {
        return unixTimeInMillis(connect);
    }
}

package com.prirorio.esysta.entity;

import s3.c_2;

public class PrivacyConsentResponse {

    /**
     * Kept as an int status code, not as message text.
     */
    @s3.a_2
    @c_2("message")
    private int statusResponse;

    public PrivacyConsentResponse(final int statusResponse) {
        this.statusResponse = statusResponse;
    }

    public int getstatusResponse() {
        return statusResponse;
    }
}

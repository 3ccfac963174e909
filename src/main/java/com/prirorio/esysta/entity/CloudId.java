package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The answer to POST /app/devices/: the id the portal gave the device, which is stored in the
 * device row's cloud_id and addresses the device in later PUT and DELETE requests.
 */
public class CloudId {

    @Expose
    @SerializedName("cloud_id")
    private Long cloudId;

    public Long getCloudId() {
        return cloudId;
    }
}

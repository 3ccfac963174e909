/*
 * Request body carrying one nullable consent flag, serialized under the key consent_contact_other.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataConsent {
    @Expose
    @SerializedName("consent_contact_other")
    private Boolean allowed;

    public DataConsent(Boolean allowed) {
        this.allowed = allowed;
    }
}

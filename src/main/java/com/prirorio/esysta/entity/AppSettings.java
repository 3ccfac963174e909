/*
 * App settings exchanged as JSON under the keys auto_sync_data and mobile_selected_unit.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppSettings {
    /**
     * Boxed Boolean, so an absent key stays null instead of reading as false.
     */
    @Expose
    @SerializedName("auto_sync_data")
    private Boolean autoSyncData;
    @Expose
    @SerializedName("mobile_selected_unit")
    private String mobileGlucoseUnit;

    public Boolean getAutoSyncData() {
        return autoSyncData;
    }

    /**
     * Returns the value carried under the JSON key mobile_selected_unit.
     */
    public String getMobileglucoseUnit() {
        return mobileGlucoseUnit;
    }

    public void setAutoSyncData(Boolean autoSyncData) {
        this.autoSyncData = autoSyncData;
    }

    public void setMobileglucoseUnit(String mobileGlucoseUnit) {
        this.mobileGlucoseUnit = mobileGlucoseUnit;
    }
}

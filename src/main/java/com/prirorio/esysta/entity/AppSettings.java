package com.prirorio.esysta.entity;

import s3.a_2;
import s3.c_2;

public class AppSettings {
    /**
     * A boxed Boolean, so it may be null, and unboxing null throws NullPointerException.
     */
    @a_2
    @c_2("auto_sync_data")
    private Boolean autoSyncData;
    @a_2
    @c_2("mobile_selected_unit")
    private String mobileGlucoseUnit;

    public Boolean getAutoSyncData() {
        return autoSyncData;
    }

    /**
     * The accessor names use a lowercase "glucose", while the field is mobileGlucoseUnit.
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

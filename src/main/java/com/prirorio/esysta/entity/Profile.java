/*
 * Holds a user profile that Gson fills from JSON, including unit choices, glucose limits, feature
 * flags and consent answers. The profile is read-only through getters, and the unit enums convert
 * between their JSON text and Java constants. The boxed consent fields keep the difference between
 * an absent answer and an explicit false.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.SerializedName;

public class Profile {
    @com.google.gson.annotations.Expose
    private String email;

    @com.google.gson.annotations.Expose
    private String name;

    @com.google.gson.annotations.Expose
    private String username;

    @com.google.gson.annotations.Expose
    @SerializedName("registration_date")
    private long registrationDate;

    @com.google.gson.annotations.Expose
    @SerializedName("glucose_unit")
    private Profile.GlucoseUnit glucoseUnit;

    @com.google.gson.annotations.Expose
    @SerializedName("carbohydrate_unit")
    private Profile.CarbohydrateUnit carbohydrateUnit;

    @com.google.gson.annotations.Expose
    @SerializedName("glucose_limits")
    private GlucoseLimits glucoseLimits;

    @com.google.gson.annotations.Expose
    @SerializedName("features")
    private VoucherFeatures voucherFeatures;

    /**
     * A primitive, so a missing diga_enabled key reads as false.
     */
    @com.google.gson.annotations.Expose
    @SerializedName("diga_enabled")
    private boolean isDigaEnabled;

    /**
     * Boxed so that an absent key stays null, which is distinct from an explicit false.
     */
    @com.google.gson.annotations.Expose
    @SerializedName("consent_inform_study_survey")
    private Boolean surveyConsent;

    @com.google.gson.annotations.Expose
    @SerializedName("consent_contact_other")
    private Boolean dataConsent;

    public enum GlucoseUnit {
        @SerializedName("mmol/l")
        MMOLL("mmol/l"),

        @SerializedName("mg/dl")
        MGDL("mg/dl");

        private final String value;

        GlucoseUnit(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Gson maps the JSON strings BE, KHE and g to these constants. Any other string does not match
     * a constant.
     */
    public enum CarbohydrateUnit {
        @SerializedName("BE")
        BE("BE"),

        @SerializedName("KHE")
        KHE("KHE"),

        @SerializedName("g")
        G("g");

        private final String value;

        CarbohydrateUnit(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public CarbohydrateUnit getCarbohydrateUnit() {
        return carbohydrateUnit;
    }

    public Boolean getDataConsent() { return dataConsent; }

    public String getEmail() {
        return email;
    }

    public GlucoseLimits getGlucoseLimits() {
        return glucoseLimits;
    }

    public GlucoseUnit getGlucoseUnit() {
        return glucoseUnit;
    }

    public boolean isDigaEnabled() {
        return isDigaEnabled;
    }

    public String getName() {
        return name;
    }

    /**
     * Multiplies the stored value by 1000 and boxes it, so 1600000000 becomes 1600000000000. A
     * missing key leaves 0, which returns 0, never null.
     */
    public Long getRegistrationDate() {
        return registrationDate * 1000L;
    }

    public Boolean getSurveyConsent() {
        return surveyConsent;
    }

    public String getUsername() {
        return username;
    }

    public VoucherFeatures getVoucherFeatures() {
        return voucherFeatures;
    }
}

package com.prirorio.esysta.entity;

import s3.c_2;

public class Profile {
    @s3.a_2
    private String email;

    @s3.a_2
    private String name;

    @s3.a_2
    private String username;

    /**
     * Kept in seconds; getRegistrationDate scales it to milliseconds.
     */
    @s3.a_2
    @c_2("registration_date")
    private long registrationDate;

    @s3.a_2
    @c_2("glucose_unit")
    private Profile.GlucoseUnit glucoseUnit;

    @s3.a_2
    @c_2("carbohydrate_unit")
    private Profile.CarbohydrateUnit carbohydrateUnit;

    @s3.a_2
    @c_2("glucose_limits")
    private GlucoseLimits glucoseLimits;

    @s3.a_2
    @c_2("features")
    private VoucherFeatures voucherFeatures;

    @s3.a_2
    @c_2("diga_enabled")
    private boolean isDigaEnabled;

    /**
     * Boxed, so it can be null; callers must check before unboxing.
     */
    @s3.a_2
    @c_2("consent_inform_study_survey")
    private Boolean surveyConsent;

    /**
     * Boxed like surveyConsent, so null is possible here too.
     */
    @s3.a_2
    @c_2("consent_contact_other")
    private Boolean dataConsent;

    /**
     * getValue returns the same text as each constant's annotation, so change both together.
     */
    public enum GlucoseUnit {
        @c_2("mmol/l")
        MMOLL("mmol/l"),

        @c_2("mg/dl")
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
     * As with GlucoseUnit, keep each annotation text and constructor value identical.
     */
    public enum CarbohydrateUnit {
        @c_2("BE")
        BE("BE"),

        @c_2("KHE")
        KHE("KHE"),

        @c_2("g")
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
     * Never null despite the Long type: 1,600,000,000 s becomes 1,600,000,000,000 ms.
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

/*
 * Collects account data to send as JSON: every field is private with a setter and no getter, so
 * values leave the object only through serialization. Six fields use snake_case keys such as
 * given_name and consent_contact_other; email, password, surname and salutation use their field
 * names. The boxed Boolean consents and the other object fields stay null until set.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserAccount {

    @Expose
    private String email;

    @Expose
    private String password;

    @Expose
    @SerializedName("given_name")
    private String givenName;

    @Expose
    private String surname;

    @Expose
    private Salutation salutation;

    @Expose
    @SerializedName("consent_contact_other")
    private Boolean dataConsent;

    /**
     * Uses the same JSON key, consent_inform_study_survey, as SurveyConsent.allowed.
     */
    @Expose
    @SerializedName("consent_inform_study_survey")
    private Boolean surveyConsent;

    @Expose
    @SerializedName("glucose_unit")
    private Profile.GlucoseUnit glucoseUnit;

    @Expose
    @SerializedName("carbohydrate_unit")
    private Profile.CarbohydrateUnit carbohydrateUnit;

    @Expose
    @SerializedName("glucose_limits")
    private GlucoseLimits glucoseLimits;

    public UserAccount() {

    }

    public void setCarbohydrateUnit(Profile.CarbohydrateUnit carbohydrateUnit) {
        this.carbohydrateUnit = carbohydrateUnit;
    }

    public void setDataConsent(Boolean dataConsent) {
        this.dataConsent = dataConsent;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setGlucoseLimits(GlucoseLimits glucoseLimits) {
        this.glucoseLimits = glucoseLimits;
    }

    public void setGlucoseUnit(Profile.GlucoseUnit glucoseUnit) {
        this.glucoseUnit = glucoseUnit;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSalutation(Salutation salutation) {
        this.salutation = salutation;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setSurveyConsent(Boolean surveyConsent) {
        this.surveyConsent = surveyConsent;
    }

    public enum Salutation {
        @SerializedName("Mrs.")
        MRS,
        @SerializedName("Mr.")
        MR
    }
}

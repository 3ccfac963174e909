package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JSON body holding one consent flag, under the same key UserAccount uses for surveyConsent.
 */
public class SurveyConsent {
    @Expose
    @SerializedName("consent_inform_study_survey")
    private Boolean allowed;

    /**
     * Constructor
     *
     * @param allowed if "allowed": {@code true}; otherwise {@code false}
     */
    public SurveyConsent(Boolean allowed) {
        // A null value is left out of the JSON by Gson's default settings.
        this.allowed = allowed;
    }
}

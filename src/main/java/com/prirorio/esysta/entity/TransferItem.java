/*
 * Bundles carbohydrate, glucose and insulin lists with a patient reference and a
 * period_min/period_max range for Gson, where glucose is keyed as bloodglucose. There are no
 * setters, so the lists are filled through the live references the getters return. patientRef and
 * the period bounds are private with no setters, so they get values only through reflection such
 * as Gson.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TransferItem {

    @Expose
    private final ArrayList<Carbohydrate> carbohydrate;
    @Expose
    @SerializedName("bloodglucose")
    private final ArrayList<Glucose> glucose;
    @Expose
    private final ArrayList<Insulin> insulin;
    @Expose
    private String patientRef;
    @Expose
    @SerializedName("period_max")
    private Long periodMax;
    @Expose
    @SerializedName("period_min")
    private Long periodMin;


    /**
     * Creates three empty lists so the getters do not return null for objects made with this
     * constructor.
     */
    public TransferItem() {
        glucose = new ArrayList<>();
        insulin = new ArrayList<>();
        carbohydrate = new ArrayList<>();
    }

    public ArrayList<Carbohydrate> getCarbohydrate() {
        return carbohydrate;
    }

    public ArrayList<Glucose> getGlucose() {
        return glucose;
    }

    public ArrayList<Insulin> getInsulin() {
        return insulin;
    }

    public String getPatientRef() {
        return patientRef;
    }

    public Long getPeriodMax() {
        return periodMax;
    }

    public Long getPeriodMin() {
        return periodMin;
    }
}

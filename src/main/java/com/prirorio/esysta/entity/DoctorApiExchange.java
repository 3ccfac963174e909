/*
 * Immutable set of doctor fields, built once through the constructor and serialized by Gson; it
 * has no setters.
 */
package com.prirorio.esysta.entity;

import com.google.gson.annotations.Expose;

public class DoctorApiExchange {
    @Expose
    private String city;
    @Expose
    private Integer doctor_id;
    @Expose
    private String number;
    @Expose
    private String surname;

    /**
     * Arguments come in the order surname, city, number, doctor_id, which differs from field
     * order, so callers must match this signature.
     */
    public DoctorApiExchange(String surname, String city, String number, Integer doctor_id) {
        this.surname = surname;
        this.city = city;
        this.number = number;
        this.doctor_id = doctor_id;
    }

    public String getCity() {
        return city;
    }

    public Integer getDoctor_id() {
        return doctor_id;
    }

    public String getNumber() {
        return number;
    }

    public String getSurname() {
        return surname;
    }
}

package com.prirorio.esysta.entity;

import s3.a_2;

public class DoctorApiExchange {
    @a_2
    private String city;
    @a_2
    private Integer doctor_id;
    @a_2
    private String number;
    @a_2
    private String surname;

    /**
     * Argument order is surname, city, number, doctor_id. The first three are all strings, so
     * swapping them still compiles.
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

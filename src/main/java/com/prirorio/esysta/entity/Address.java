/*
 * Holds one practice address that Gson fills from and writes to JSON; only fields marked with
 * @Expose and their snake_case keys take part. The class is Serializable so an Address can be
 * handed on as a whole. Besides plain getters and setters, getAddress builds the single display
 * line from the name, street, postcode and city.
 */
package com.prirorio.esysta.entity;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One practice address of a doctor, as listed in Doctor's "addresses". The doctors table stores
 * one row per doctor and address with these same column names.
 */
public class Address implements Serializable {

    /**
     * An int, so it reads as 0 when the JSON has no address_id.
     */
    @Expose
    @SerializedName("address_id")
    private int address_id;
    @Expose
    @SerializedName("institution")
    private String institution;
    @Expose
    @SerializedName("institution_name")
    private String institution_name;
    @Expose
    @SerializedName("street")
    private String street;
    @Expose
    @SerializedName("postcode")
    private String postcode;
    @Expose
    @SerializedName("city")
    private String city;
    /**
     * Country, phone and fax are kept but never appear in getAddress's line.
     */
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("fax")
    private String fax;

    public Address() {
    }

    /**
     * The address on one line for the doctor lists and dialogs: institution name, street and
     * "postcode city", leaving out the empty parts. Example: "Praxis Becker, Lindenstraße 12,
     * 10115 Berlin".
     */
    public String getAddress() {
        // Each part is added in display order, and only when it is neither null nor empty.
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(institution_name)) {
            parts.add(institution_name);
        }
        if (!TextUtils.isEmpty(street)) {
            parts.add(street);
        }
        // A null postcode or city becomes "", and trim drops the leftover space. With postcode
        // null and city "Berlin" this gives "Berlin". With both null it gives "", which is then
        // skipped.
        String place = ((postcode == null ? "" : postcode) + " " + (city == null ? "" : city)).trim();
        if (!place.isEmpty()) {
            parts.add(place);
        }
        // If every part was empty, the list is empty and the result is "", not null.
        return TextUtils.join(", ", parts);
    }

    public int getAddress_id() {
        return address_id;
    }

    public void setAddress_id(int address_id) {
        this.address_id = address_id;
    }

    public String getInstitution() {
        return institution;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public String getInstitution_name() {
        return institution_name;
    }

    public void setInstitution_name(String institution_name) {
        this.institution_name = institution_name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }
}

/*
 * Doctor record received as JSON with a list of addresses and stored in the database as flat rows.
 * A doctor and one of its addresses are written together as a single row by
 * doctorWithAddressToContentValues; reading back splits such a row, with
 * doctorWithoutAddressFromCursor taking the doctor columns and getAddressFromCursor the address
 * columns. The doctor-only variants write or read just the five doctor columns.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.Expose;

public class Doctor implements Serializable {

    @Expose
    private String access_timestamp;
    /**
     * Filled only from JSON or setAddresses; the cursor readers never set it, so it is null on
     * doctors read from the database.
     */
    @Expose
    private ArrayList<Address> addresses;
    @Expose
    private Integer doctor_id;
    @Expose
    private String firstname;
    @Expose
    private String surname;
    @Expose
    private String title;


    /**
     * Combines doctor and address columns into one row, so storing a doctor with three addresses
     * takes three calls, each repeating the doctor columns.
     */
    public static ContentValues doctorWithAddressToContentValues(Doctor doctor, Address address) {
        ContentValues cv = new ContentValues();

        //doctor
        cv.put("title", doctor.getTitle());
        cv.put("firstname", doctor.getFirstname());
        cv.put("surname", doctor.getSurname());
        cv.put("doctor_id", doctor.getDoctor_id());
        cv.put("access_timestamp", doctor.getAccess_timestamp());

        //address
        cv.put("address_id", address.getAddress_id());
        cv.put("institution", address.getInstitution());
        cv.put("institution_name", address.getInstitution_name());
        cv.put("street", address.getStreet());
        cv.put("postcode", address.getPostcode());
        cv.put("city", address.getCity());
        cv.put("country", address.getCountry());
        cv.put("phone", address.getPhone());
        cv.put("fax", address.getFax());

        return cv;
    }

    /**
     * Reads only the doctor columns from the current row; any address columns in the same row are
     * left for getAddressFromCursor.
     */
    public static Doctor doctorWithoutAddressFromCursor(Cursor cursor) {

        Doctor doctor = new Doctor();

        doctor.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        doctor.setFirstname(cursor.getString(cursor.getColumnIndexOrThrow("firstname")));
        doctor.setSurname(cursor.getString(cursor.getColumnIndexOrThrow("surname")));
        // getInt yields a primitive value, so a NULL doctor_id column never becomes a null Integer
        // here.
        doctor.setDoctor_id(cursor.getInt(cursor.getColumnIndexOrThrow("doctor_id")));
        doctor.setAccess_timestamp(cursor.getString(cursor.getColumnIndexOrThrow("access_timestamp")));

        return doctor;
    }

    public static ContentValues doctorWithoutAddressToContentValues(Doctor doctor) {
        ContentValues cv = new ContentValues();

        //doctor
        cv.put("title", doctor.getTitle());
        cv.put("firstname", doctor.getFirstname());
        cv.put("surname", doctor.getSurname());
        cv.put("doctor_id", doctor.getDoctor_id());
        cv.put("access_timestamp", doctor.getAccess_timestamp());

        return cv;
    }

    /**
     * Static and separate from the doctor reader: it reads the address half of a row written by
     * doctorWithAddressToContentValues, using the same nine column names.
     */
    public static Address getAddressFromCursor(Cursor cursor) {

        Address address = new Address();

        address.setAddress_id(cursor.getInt(cursor.getColumnIndexOrThrow("address_id")));
        address.setInstitution(cursor.getString(cursor.getColumnIndexOrThrow("institution")));
        address.setInstitution_name(cursor.getString(cursor.getColumnIndexOrThrow("institution_name")));
        address.setStreet(cursor.getString(cursor.getColumnIndexOrThrow("street")));
        address.setPostcode(cursor.getString(cursor.getColumnIndexOrThrow("postcode")));
        address.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
        address.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("country")));
        address.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
        address.setFax(cursor.getString(cursor.getColumnIndexOrThrow("fax")));

        return address;
    }

    public String getAccess_timestamp() {
        return access_timestamp;
    }

    public ArrayList<Address> getAddresses() {
        return addresses;
    }

    public Integer getDoctor_id() {
        return doctor_id;
    }

    public String getFirstname() {
        return firstname;
    }

    /**
     * Joins title, first name and surname with single spaces, dropping the title when it is null
     * or empty: title "Dr.", first name "Jane", surname "Doe" gives "Dr. Jane Doe", while an empty
     * title gives "Jane Doe".
     */
    public String getName() {
        return (TextUtils.equals(title, "") || title == null ? "" : title + " ") + this.firstname + " " + this.surname;

    }

    public String getSurname() {
        return surname;
    }

    public String getTitle() {
        return title;
    }

    public void setAccess_timestamp(String access_timestamp) {
        this.access_timestamp = access_timestamp;
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
    }

    public void setDoctor_id(Integer doctor_id) {
        this.doctor_id = doctor_id;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Holds one evaluation with a color rating, a description and an optional detail list, and maps it
 * to and from Gson JSON and a database row. The date is kept in seconds, but getDate, setDate and
 * both row mappings use milliseconds. The row gets date, color, description and the device
 * language, and fromCursor reads back date, color, description and _id. Details are neither stored
 * nor loaded here, so a loaded object has null details.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Evaluation implements Serializable {

    @Expose
    private long date;
    @Expose
    private Color color;
    @Expose
    private String description;
    @Expose
    private ArrayList<EvaluationDetails> details;

    /**
     * Not exposed to JSON. fromCursor fills it from the _id column, and toContentValues does not
     * write it.
     */
    private long id;

    public static Evaluation fromCursor(Cursor cursor) {
        Evaluation evaluation = new Evaluation();
        evaluation.setDate(getDateFromCursor(cursor));
        evaluation.setColor(getColorFromCursor(cursor));
        evaluation.setDescription(getDescriptionFromCursor(cursor));
        evaluation.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        return evaluation;
    }

    /**
     * Parses the stored constant name, such as GREEN, with valueOf. This throws for any other
     * text, including the lowercase JSON forms such as green.
     */
    public static Evaluation.Color getColorFromCursor(Cursor cursor) {
        return Evaluation.Color.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("color")));
    }

    public static long getDateFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("date"));
    }

    public static String getDescriptionFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }

    /**
     * color must be non-null because name() is called on it. The locale is the device default
     * language at write time and is never read back.
     */
    public static ContentValues toContentValues(Evaluation evaluation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", evaluation.getDate());
        contentValues.put("color", evaluation.getColor().name());
        contentValues.put("description", evaluation.getDescription());
        contentValues.put("locale", Locale.getDefault().getLanguage());
        return contentValues;

    }

    public Color getColor() {
        return color;
    }

    public long getDate() {
        return date * 1000L;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<EvaluationDetails> getDetails() {
        return details;
    }

    public long getId() {
        return id;
    }

    /**
     * False only for GREY; null and the other three colors count as valid.
     */
    public boolean isValid() {
        return color != Evaluation.Color.GREY;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setDate(long date) {
        this.date = date / 1000;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetails(ArrayList<EvaluationDetails> details) {
        this.details = details;
    }

    public void setId(long id) {
        this.id = id;
    }


    public enum Color {
        @SerializedName("grey")
        GREY,
        @SerializedName("green")
        GREEN,
        @SerializedName("yellow")
        YELLOW,
        @SerializedName("red")
        RED
    }
}

/*
 * Holds one detail line of an evaluation, a typed, named value with its own color and description,
 * and maps it to and from Gson JSON and a database row. Unlike Evaluation, every field,
 * evaluationId included, is written by toContentValues and read back by fromCursor under the same
 * column names, so a row round trip keeps the whole object. Color reuses Evaluation.Color and is
 * stored as its constant name.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import com.google.gson.annotations.Expose;

public class EvaluationDetails implements Serializable {

    /**
     * Exposed to JSON and stored as evaluation_id. It is kept exactly as given, and nothing here
     * checks it against an existing evaluation.
     */
    @Expose
    private long evaluationId;
    @Expose
    private String type;
    @Expose
    private Evaluation.Color color;
    @Expose
    private String name;
    @Expose
    private String value;
    @Expose
    private String description;


    /**
     * The cursor must be on a row with all six columns; a missing one makes getColumnIndexOrThrow
     * throw IllegalArgumentException.
     */
    public static EvaluationDetails fromCursor(Cursor cursor) {
        EvaluationDetails evaluationDetails = new EvaluationDetails();
        evaluationDetails.setType(getTypeFromCursor(cursor));
        evaluationDetails.setColor(getColorFromCursor(cursor));
        evaluationDetails.setName(getNameFromCursor(cursor));
        evaluationDetails.setValue(getValueFromCursor(cursor));
        evaluationDetails.setDescription(getDescriptionFromCursor(cursor));
        evaluationDetails.setEvaluationId(getEvaluationIdFromCursor(cursor));
        return evaluationDetails;
    }

    /**
     * Parses the same way as in Evaluation: valueOf needs an exact constant name such as RED and
     * throws otherwise.
     */
    public static Evaluation.Color getColorFromCursor(Cursor cursor) {
        return Evaluation.Color.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("color")));
    }

    public static String getDescriptionFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }

    public static long getEvaluationIdFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("evaluation_id"));
    }

    public static String getNameFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }

    public static String getTypeFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("type"));
    }

    public static String getValueFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("value"));
    }

    /**
     * color must be non-null because name() is called on it. The string fields go in unchanged, so
     * a null field becomes a null entry.
     */
    public static ContentValues toContentValues(EvaluationDetails evaluationDetails) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", evaluationDetails.getType());
        contentValues.put("color", evaluationDetails.getColor().name());
        contentValues.put("name", evaluationDetails.getName());
        contentValues.put("value", evaluationDetails.getValue());
        contentValues.put("description", evaluationDetails.getDescription());
        contentValues.put("evaluation_id", evaluationDetails.getEvaluationId());
        return contentValues;

    }

    public Evaluation.Color getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The evaluation id to which the details belongs
     * @return evaluationId
     */
    public long getEvaluationId() {
        return evaluationId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setColor(Evaluation.Color color) {
        this.color = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEvaluationId(long evaluationId) {
        this.evaluationId = evaluationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

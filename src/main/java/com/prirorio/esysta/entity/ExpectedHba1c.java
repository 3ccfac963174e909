/*
 * Holds one expected HbA1c value with two timestamps and maps it to and from Gson JSON and a
 * database row. The value stays a String throughout and is never parsed. Both timestamps pass
 * through unchanged in each direction, with no seconds-to-milliseconds scaling, unlike the dates
 * in Evaluation and EmpowermentScore.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExpectedHba1c {
    @Expose
    private long timestamp;

    /**
     * Read from the JSON key expectedHba1c and stored in the expected_hba1c_value column.
     */
    @Expose
    @SerializedName("expectedHba1c")
    private String expectedHba1cValue;

    /**
     * Not exposed, so JSON never fills it. It is set only through setCalculationTimestamp or
     * fromCursor, and stays 0 otherwise.
     */
    private long calculationTimestamp;

    public static ExpectedHba1c fromCursor(Cursor cursor) {
        ExpectedHba1c expectedHba1c = new ExpectedHba1c();
        expectedHba1c.setTimestamp(getTimestampFromCursor(cursor));
        expectedHba1c.setCalculationTimestamp(getCalculationTimestampFromCursor(cursor));
        expectedHba1c.setExpectedHba1cValue(getExpectedHba1cValueFromCursor(cursor));
        return expectedHba1c;
    }

    public static long getCalculationTimestampFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("calculation_timestamp"));
    }

    public static String getExpectedHba1cValueFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("expected_hba1c_value"));
    }

    public static long getTimestampFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
    }

    /**
     * All three columns are always written; a null value string becomes a null entry.
     */
    public static ContentValues toContentValues(ExpectedHba1c expectedHba1c) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("timestamp", expectedHba1c.getTimestamp());
        contentValues.put("calculation_timestamp", expectedHba1c.getCalculationTimestamp());
        contentValues.put("expected_hba1c_value", expectedHba1c.getExpectedHba1cValue());
        return contentValues;

    }

    public long getCalculationTimestamp() {
        return calculationTimestamp;
    }

    public String getExpectedHba1cValue() {
        return expectedHba1cValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCalculationTimestamp(long calculationTimestamp) {
        this.calculationTimestamp = calculationTimestamp;
    }

    public void setExpectedHba1cValue(String expectedHba1cValue) {
        this.expectedHba1cValue = expectedHba1cValue;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

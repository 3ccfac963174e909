/*
 * Carbohydrate entry that converts between a database row and an object; fromCursor and
 * toContentValues first delegate the shared item columns to the base-class helpers, then handle
 * the single carbohydrate_value column.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;

@SuppressWarnings("WeakerAccess")
public class Carbohydrate extends Item {

    @Expose
    private float value;

    /**
     * Setting the kind here means every instance built through this constructor is tagged
     * CARBOHYDRATE before any cursor mapping runs.
     */
    private Carbohydrate() {
        this.setKind(Item.Kind.CARBOHYDRATE);
    }

    public static Carbohydrate fromCursor(Cursor cursor) {

        Carbohydrate carbohydrate = new Carbohydrate();
        mapItemFromCursor(carbohydrate, cursor);
        carbohydrate.setValue(getValueFromCursor(cursor));

        return carbohydrate;
    }

    public static float getValueFromCursor(Cursor cursor) {
        // Throws IllegalArgumentException when the cursor lacks the carbohydrate_value column.
        return cursor.getFloat(cursor.getColumnIndexOrThrow("carbohydrate_value"));
    }

    public static ContentValues toContentValues(Carbohydrate carbohydrate) {

        ContentValues cv = new ContentValues();
        mapItemToContentValues(carbohydrate, cv);
        cv.put("carbohydrate_value", carbohydrate.getValue());

        return cv;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}

/*
 * Message with title, description and url, read from JSON and cached in a database table. Only
 * title and description map to the message_title and message_description columns, so a message
 * restored through fromCursor always has a null url.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;

public class EmpowermentMessage {
    @Expose
    private String description;
    @Expose
    private String title;
    @Expose
    private String url;

    /**
     * Builds a message from the current cursor row; throws IllegalArgumentException if either
     * message column is missing.
     */
    public static EmpowermentMessage fromCursor(Cursor cursor) {

        EmpowermentMessage message = new EmpowermentMessage();

        message.setTitle(getMessageTitleFromCursor(cursor));
        message.setDescription(getMessageDescriptionFromCursor(cursor));

        return message;
    }

    public static String getMessageDescriptionFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("message_description"));
    }

    public static String getMessageTitleFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("message_title"));
    }

    /**
     * Writes the two text columns only; a null title or description is stored as a null value.
     */
    public static ContentValues toContentValues(EmpowermentMessage remoteMessage) {

        ContentValues cv = new ContentValues();
        cv.put("message_title", remoteMessage.getTitle());
        cv.put("message_description", remoteMessage.getDescription());

        return cv;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

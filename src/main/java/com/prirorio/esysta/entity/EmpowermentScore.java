/*
 * Holds one weekly empowerment result and converts it between three forms: Gson JSON through the
 * annotated fields, a flat database row read by fromCursor, and a ContentValues map built by
 * toContentValues. The JSON nests the current and previous figures in two EmpowermentScoreValues
 * objects, while the row keeps them as ten separate columns. The public getters and setters bridge
 * the two by reaching into those nested objects. The date is kept in seconds inside the object,
 * but both row mappings cross in milliseconds through setDate and getDateInMillis.
 */
package com.prirorio.esysta.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmpowermentScore {
    /**
     * Seconds, as carried under the JSON key timestamp; only setDate and getDateInMillis convert
     * it.
     */
    @Expose
    @SerializedName("timestamp")
    private long dateInSeconds;

    @Expose
    private EmpowermentMessage message;

    /**
     * Created up front, like previousScore, so the getters and setters that dereference it work on
     * a fresh object built by fromCursor. When the JSON has a current_score object, that object
     * takes its place.
     */
    @Expose
    @SerializedName("current_score")
    private EmpowermentScoreValues currentScore = new EmpowermentScoreValues();

    @Expose
    @SerializedName("improvement_message")
    private EmpowermentMessage improvementMessage;

    @Expose
    @SerializedName("previous_score")
    private EmpowermentScoreValues previousScore = new EmpowermentScoreValues();

    /**
     * Five weekly counters shared in shape by the current and previous score. Its JSON keys differ
     * from the database columns, which use current_ or previous_ plus a short name, such as
     * current_glucose for weekly_summary_glucose.
     */
    private class EmpowermentScoreValues {
        @Expose
        @SerializedName("weekly_score")
        int weeklyScore;
        @Expose
        @SerializedName("weekly_summary_hypoglycemia")
        int weeklySummaryHypoglycemia;
        @Expose
        @SerializedName("weekly_summary_glucose")
        int weeklySummaryGlucose;
        @Expose
        @SerializedName("weekly_summary_insulin")
        int weeklySummaryInsulin;
        @Expose
        @SerializedName("weekly_summary_empty")
        int weeklySummaryEmpty;
    }

    /**
     * The cursor must sit on a row holding every column named by the readers below. Each lookup is
     * by name, so column order does not matter, and a missing column makes getColumnIndexOrThrow
     * throw IllegalArgumentException. Both message objects are always created here, so getMessage
     * and getImprovementMessage are never null on the result, even when toContentValues had left
     * the message columns out.
     */
    public static EmpowermentScore fromCursor(Cursor cursor) {

        EmpowermentScore empowermentScore = new EmpowermentScore();
        empowermentScore.setDate(getDateFromCursor(cursor));
        EmpowermentMessage message = new EmpowermentMessage();
        message.setTitle(getMessageTitleFromCursor(cursor));
        message.setDescription(getMessageDescriptionFromCursor(cursor));
        empowermentScore.setMessage(message);
        EmpowermentMessage improvementMessage = new EmpowermentMessage();
        improvementMessage.setTitle(getImprovementMessageTitleFromCursor(cursor));
        improvementMessage.setDescription(getImprovementMessageDescriptionFromCursor(cursor));
        improvementMessage.setUrl(getImprovementMessageUrlFromCursor(cursor));
        empowermentScore.setImprovementMessage(improvementMessage);
        empowermentScore.setCurrentScore(getCurrentScoreFromCursor(cursor));
        empowermentScore.setCurrentHypoglycemia(getCurrentHypoglycemiaFromCursor(cursor));
        empowermentScore.setCurrentGlucose(getCurrentGlucoseCursor(cursor));
        empowermentScore.setCurrentInsulin(getCurrentInsulinFromCursor(cursor));
        empowermentScore.setCurrentEmpty(getCurrentEmptyFromCursor(cursor));
        empowermentScore.setPreviousScore(getPreviousScoreFromCursor(cursor));
        empowermentScore.setPreviousHypoglycemia(getPreviousHypoglycemiaFromCursor(cursor));
        empowermentScore.setPreviousGlucose(getPreviousGlucoseCursor(cursor));
        empowermentScore.setPreviousInsulin(getPreviousInsulinFromCursor(cursor));
        empowermentScore.setPreviousEmpty(getPreviousEmptyFromCursor(cursor));

        return empowermentScore;

    }

    /**
     * Each reader looks up one named column of the current row: getInt or getLong for the numbers,
     * getString for the text.
     */
    public static int getCurrentEmptyFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("current_empty"));
    }

    public static int getCurrentGlucoseCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("current_glucose"));
    }

    public static int getCurrentHypoglycemiaFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("current_hypoglycemia"));
    }

    public static int getCurrentInsulinFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("current_insulin"));
    }

    public static int getCurrentScoreFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("current_score"));
    }

    public static long getDateFromCursor(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("date"));
    }

    private static String getImprovementMessageDescriptionFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("improvement_message_description"));
    }

    private static String getImprovementMessageTitleFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("improvement_message_title"));
    }

    private static String getImprovementMessageUrlFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("improvement_message_url"));
    }

    private static String getMessageDescriptionFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("message_description"));
    }

    public static String getMessageTitleFromCursor(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("message_title"));
    }

    public static int getPreviousEmptyFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("previous_empty"));
    }

    public static int getPreviousGlucoseCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("previous_glucose"));
    }

    public static int getPreviousHypoglycemiaFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("previous_hypoglycemia"));
    }

    public static int getPreviousInsulinFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("previous_insulin"));
    }

    public static int getPreviousScoreFromCursor(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndexOrThrow("previous_score"));
    }

    /**
     * Flattens the object into the same column names fromCursor reads. The message columns are put
     * only when the matching message is non-null. Otherwise those keys are absent rather than
     * null, so an insert leaves them at the table default and an update leaves the stored values
     * unchanged.
     */
    public static ContentValues toContentValues(EmpowermentScore empowermentScore) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", empowermentScore.getDateInMillis());
        if (empowermentScore.getMessage() != null) {
            contentValues.put("message_title", empowermentScore.getMessage().getTitle());
            contentValues.put("message_description", empowermentScore.getMessage().getDescription());
        }
        if (empowermentScore.getImprovementMessage() != null) {
            contentValues.put("improvement_message_title", empowermentScore.getImprovementMessage().getTitle());
            contentValues.put("improvement_message_description", empowermentScore.getImprovementMessage().getDescription());
            contentValues.put("improvement_message_url", empowermentScore.getImprovementMessage().getUrl());
        }
        // The ten score columns are always written. A value never set is written as 0, since the
        // nested int fields start at zero.
        contentValues.put("current_score", empowermentScore.getCurrentScore());
        contentValues.put("current_hypoglycemia", empowermentScore.getCurrentHypoglycemia());
        contentValues.put("current_glucose", empowermentScore.getCurrentGlucose());
        contentValues.put("current_insulin", empowermentScore.getCurrentInsulin());
        contentValues.put("current_empty", empowermentScore.getCurrentEmpty());
        contentValues.put("previous_score", empowermentScore.getPreviousScore());
        contentValues.put("previous_hypoglycemia", empowermentScore.getPreviousHypoglycemia());
        contentValues.put("previous_glucose", empowermentScore.getPreviousGlucose());
        contentValues.put("previous_insulin", empowermentScore.getPreviousInsulin());
        contentValues.put("previous_empty", empowermentScore.getPreviousEmpty());
        return contentValues;


    }


    /**
     * These getters read straight from currentScore; the previous group further down does the same
     * on previousScore.
     */
    public int getCurrentEmpty() {
        return currentScore.weeklySummaryEmpty;
    }

    public int getCurrentGlucose() {
        return currentScore.weeklySummaryGlucose;
    }

    public int getCurrentHypoglycemia() {
        return currentScore.weeklySummaryHypoglycemia;
    }

    public int getCurrentInsulin() {
        return currentScore.weeklySummaryInsulin;
    }

    public int getCurrentScore() {
        return currentScore.weeklyScore;
    }

    /**
     * Converts the stored seconds to milliseconds, e.g. 1234 gives 1234000, which toContentValues
     * writes to the date column.
     */
    public long getDateInMillis() {
        return dateInSeconds * 1000l;
    }

    public EmpowermentMessage getImprovementMessage() {
        return improvementMessage;
    }

    public EmpowermentMessage getMessage() {
        return message;
    }

    public int getPreviousEmpty() {
        return previousScore.weeklySummaryEmpty;
    }

    public int getPreviousGlucose() {
        return previousScore.weeklySummaryGlucose;
    }

    public int getPreviousHypoglycemia() {
        return previousScore.weeklySummaryHypoglycemia;
    }

    public int getPreviousInsulin() {
        return previousScore.weeklySummaryInsulin;
    }

    public int getPreviousScore() {
        return previousScore.weeklyScore;
    }

    /**
     * True only when both weeks have weeklySummaryEmpty equal to exactly 7. For example, current 7
     * and previous 6 gives false, as does any other value in either week.
     */
    public boolean noEmpowerement() {
        return currentScore.weeklySummaryEmpty == 7 && previousScore.weeklySummaryEmpty == 7;
    }

    /**
     * The setters write into the nested value objects instead of replacing them, so currentScore
     * and previousScore must not be null when fromCursor calls them.
     */
    public void setCurrentEmpty(int weeklySummaryEmpty) {
        this.currentScore.weeklySummaryEmpty = weeklySummaryEmpty;
    }

    public void setCurrentGlucose(int glucose) {
        this.currentScore.weeklySummaryGlucose = glucose;
    }

    public void setCurrentHypoglycemia(int weeklySummaryHypoglycemia) {
        this.currentScore.weeklySummaryHypoglycemia = weeklySummaryHypoglycemia;
    }

    public void setCurrentInsulin(int weeklySummaryInsulin) {
        this.currentScore.weeklySummaryInsulin = weeklySummaryInsulin;
    }

    public void setCurrentScore(int weeklyScore) {
        this.currentScore.weeklyScore = weeklyScore;
    }

    /**
     * Takes milliseconds and keeps whole seconds by integer division, so 1999 and 1000 both become
     * 1. A round trip through the database therefore drops any sub-second part.
     */
    public void setDate(long dateInMillis) {
        this.dateInSeconds = dateInMillis / 1000l;
    }

    public void setImprovementMessage(EmpowermentMessage improvementMessage) {
        this.improvementMessage = improvementMessage;
    }

    public void setMessage(EmpowermentMessage message) {
        this.message = message;
    }

    /**
     * These mirror the current setters above but write into previousScore.
     */
    public void setPreviousEmpty(int previousEmpty) {
        this.previousScore.weeklySummaryEmpty = previousEmpty;
    }

    public void setPreviousGlucose(int previousGlucose) {
        this.previousScore.weeklySummaryGlucose = previousGlucose;
    }

    public void setPreviousHypoglycemia(int previousHypoglycemia) {
        this.previousScore.weeklySummaryHypoglycemia = previousHypoglycemia;
    }

    public void setPreviousInsulin(int previousInsulin) {
        this.previousScore.weeklySummaryInsulin = previousInsulin;
    }

    public void setPreviousScore(int previousScore) {
        this.previousScore.weeklyScore = previousScore;
    }
}

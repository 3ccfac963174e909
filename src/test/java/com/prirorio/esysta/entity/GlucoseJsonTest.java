/*
 * Checks that a Glucose serializes through the Gson that Application builds for its REST
 * converter, and parses back. The test reaches the private buildGson by reflection on the running
 * Application and fills a Glucose with every field set. It then reads the JSON as a tree to check
 * key names, units and which fields are left out. Finally it adds a cloud_id and deserializes,
 * checking that each value survives, with the event time reduced to whole seconds.
 */
package com.prirorio.esysta.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirorio.esysta.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A Glucose through the Gson the Application gives its REST converter, to the JSON of
 * createGlucose / updateGlucose and back.
 */
@RunWith(RobolectricTestRunner.class)
public class GlucoseJsonTest {

    @Test
    public void glucoseRoundTripsThroughTheAppsGson() throws Exception {
        // buildGson is private, so the test looks it up with getDeclaredMethod and turns off the
        // access check before invoking it on the app instance.
        Method buildGson = Application.class.getDeclaredMethod("buildGson");
        buildGson.setAccessible(true);
        Gson gson = (Gson) buildGson.invoke(Application.getInstance());

        // As Glucose.fromCursor fills it from a stored row (dates in ms).
        Glucose glucose = new Glucose();
        glucose.setId(7);
        glucose.setRestMethod(Item.RestMethod.POST);
        glucose.setTransferState(Item.TransferState.PENDING);
        glucose.setUuid("5d0c7a4e-uuid");
        glucose.setEventDateTimeInMillis(1_700_000_000_123L);
        glucose.setPersistDateTimeInMillis(1_700_000_100_000L);
        glucose.setClientCreateDateTimeInMillis(1_700_000_050_000L);
        glucose.setClientModifyDateTimeInMillis(1_700_000_060_000L);
        glucose.setTimeSinceRtcStartInMillis(4500);
        glucose.setLocked(true);
        glucose.setComment("after run");
        glucose.setValueManuallyChanged(true);
        glucose.setBleSequenceNumber(42);
        glucose.setValueInMgdl(126);
        glucose.setValueInMmoll(7.0f);
        glucose.setMark(Glucose.Mark.POSTPRANDIAL);
        glucose.setMarkLocked(true);
        glucose.setMeasurementStatus(Glucose.MeasurementStatus.VALID);

        // Parsing the output into a JsonObject lets the test check keys and their number rather
        // than a string with a fixed field order.
        JsonObject json = JsonParser.parseString(gson.toJson(glucose)).getAsJsonObject();

        assertEquals("5d0c7a4e-uuid", json.get("uuid").getAsString());
        // Dates are written in seconds, truncated: 1_700_000_000_123 ms becomes 1_700_000_000,
        // while the other three dates are whole seconds and divide exactly.
        assertEquals(1_700_000_000L, json.get("event_datetime").getAsLong());
        assertEquals(1_700_000_100L, json.get("persist_datetime").getAsLong());
        assertEquals(1_700_000_050L, json.get("client_creation_datetime").getAsLong());
        assertEquals(1_700_000_060L, json.get("client_modified_datetime").getAsLong());
        // time_since_rtc_start_ms stays in milliseconds, so 4500 is written unchanged.
        assertEquals(4500, json.get("time_since_rtc_start_ms").getAsLong());
        // deleted and temperature_status were never set, so false and none are the values a fresh
        // Glucose writes.
        assertEquals(false, json.get("deleted").getAsBoolean());
        assertEquals(true, json.get("locked").getAsBoolean());
        assertEquals("after run", json.get("comment").getAsString());
        assertEquals(42, json.get("ble_sequence_number").getAsLong());
        assertEquals(true, json.get("value_manually_changed").getAsBoolean());
        // Enums are written as lowercase words, and Mark.POSTPRANDIAL becomes after-meal.
        assertEquals("valid", json.get("measurement_status").getAsString());
        assertEquals("none", json.get("temperature_status").getAsString());
        assertEquals(126, json.get("value_mgdl").getAsInt());
        assertEquals(7.0f, json.get("value_mmoll").getAsFloat(), 0f);
        assertEquals("after-meal", json.get("mark").getAsString());
        assertEquals(true, json.get("mark_locked").getAsBoolean());
        // Local-only fields carry no @Expose; nulls (cloud_id, device) are not written.
        for (String absent : Arrays.asList("id", "restMethod", "transferState", "kind", "cloud_id", "device")) {
            assertFalse(absent, json.has(absent));
        }
        // Seventeen is exactly the number of keys checked above, so any extra field written would
        // fail here.
        assertEquals(17, json.size());

        // cloud_id was not written because it was null; adding it checks that the key maps back
        // into getCloudId.
        json.addProperty("cloud_id", "c-99");
        Glucose back = gson.fromJson(json, Glucose.class);

        assertEquals("c-99", back.getCloudId());
        assertEquals(glucose.getUuid(), back.getUuid());
        // Seconds are multiplied back to milliseconds, so the event time returns as
        // 1_700_000_000_000, 123 ms short of the original; the other dates match exactly.
        assertEquals(1_700_000_000_000L, back.getEventDateTimeInMillis());
        assertEquals(glucose.getPersistDateTimeInMillis(), back.getPersistDateTimeInMillis());
        assertEquals(glucose.getClientCreateDateTimeInMillis(), back.getClientCreateDateTimeInMillis());
        assertEquals(glucose.getClientModifyDateTimeInMillis(), back.getClientModifyDateTimeInMillis());
        assertEquals(4500, back.getTimeSinceRtcStartInMillis());
        assertEquals(true, back.isLocked());
        assertEquals("after run", back.getComment());
        // The sequence number comes back boxed, hence the comparison with Long.valueOf(42).
        assertEquals(Long.valueOf(42), back.getBleSequenceNumber());
        assertEquals(true, back.getValueManuallyChanged());
        assertEquals(Glucose.MeasurementStatus.VALID, back.getMeasurementStatus());
        assertEquals(Glucose.TemperatureStatus.NONE, back.getTemperatureStatus());
        assertEquals(126, back.getValueInMgdl());
        assertEquals(7.0f, back.getValueInMmoll(), 0f);
        assertEquals(Glucose.Mark.POSTPRANDIAL, back.getMark());
        assertEquals(true, back.isMarkLocked());
    }
}

/*
 * Defines the content URIs and column-name projections that clients use to reach the tables served
 * by Provider. Each nested class pairs one URI path under a single shared authority with the array
 * of column names for its table. Provider registers the same paths with its UriMatcher and creates
 * tables with the same column names, so a path or column renamed here has to be renamed there as
 * well, or queries fail and URIs stop matching.
 */
package com.prirorio.esysta.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class EsystaContract {

    /**
     * Every nested CONTENT_URI is built from this string, and Provider registers all of its paths
     * under this URI's authority. A ContentResolver reaches Provider through these URIs only if
     * the provider is declared under that same authority.
     */
    private static final Uri BASE_URI = Uri.parse("content://com.prirorio.esysta.provider");

    /**
     * Package-private, so code outside this package sees only the nested CONTENT_URI constants,
     * while Provider reads the authority from here to register its paths.
     */
    static Uri getBaseUri() {
        return BASE_URI;
    }

    public static class ItemsContract implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/items");

        /**
         * Projection for queries on the items table. Each name must be a column of that table, or
         * the query fails, and a cursor returns its columns in this order rather than in the
         * table's creation order. Many of these columns were added by later schema upgrades, so a
         * new column belongs here, in DatabaseHelper.onCreate and in a new upgrade step.
         */
        public static final String[] PROJECTION = {
                "_id",

                "rest_method",
                "transfer_state",

                "kind",
                "cloud_id",
                "uuid",

                "event_date",
                "persist_date",
                "client_create_date",
                "client_modify_date",

                "time_since_rtc_start_ms",

                "locked",
                "comment",

                "glucose_value_mgdl",
                "glucose_value_mmoll",
                "glucose_mark",
                "glucose_mark_locked",
                "glucose_measurement_status",
                "glucose_temperature_status",

                "insulin_value",
                "insulin_color",
                "insulin_preparation",

                "value_manually_changed",
                "insulin_preparation_confirmed",
                "insulin_mounting_id",
                "insulin_raw_increments",

                "insulin_type",
                "insulin_dose_per_increment",
                "insulin_aeration",
                "insulin_aeration_locked",

                "carbohydrate_value",

                "ble_sequence_number",

                "device_product",
                "device_kind",
                "device_type",
                "device_address",
                "device_manufacturer",
                "device_model",
                "device_name",
                "device_serial_number",

                "device_firmware_revision",
                "device_hardware_revision",

                "device_unique_id",
                "device_registration_id",

                "insulin_time_fault",
                "insulin_temperature_warning_low",
                "insulin_temperature_warning_high",
                "insulin_temperature_value",
                "insulin_carpule_change",
                "insulin_application_interrupted"
        };
    }

    /**
     * Single devices are addressed by appending a numeric id, which Provider turns into an _id
     * condition for query, update and delete.
     */
    public static class DevicesContract implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/devices");

        public static final String[] PROJECTION = {
                "_id",
                "created",
                "product",
                "kind",
                "type",
                "address",
                "manufacturer",
                "model",
                "name",
                "serial_number",
                "firmware_revision",
                "hardware_revision",
                "last_battery_value",
                "last_sequence_number",

                "insulin_color",
                "insulin_type",
                "insulin_preparation",

                "insulin_dose_per_increment",

                "cloud_id",
                "rest_method",
                "transfer_state",

                "last_connection"
        };
    }

    public static class DevicesTalriniaContract implements BaseColumns {
        /**
         * Nested under the devices path but matched on its own and served from the separate
         * devices_talrinia table, so operations on the devices URI leave its rows untouched.
         */
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/devices/talrinia");

        public static final String[] PROJECTION = {
                "_id",
                "device_id",
                "software_revision",
                "hardware_serial_number",
                "registration_key",
                "registration_id",
                "rtc_id",
                "unique_identifier",
                "resolvable_unique_identifier",
                "unique_identifier_masquerade_key",
                "time_offset",
                "session_seed",
                "mounting_id",

                "last_error_event_duid",
                "last_trace_event_duid",
                "device_status"
        };
    }

    public static class ExpectedHba1cContract implements BaseColumns {
        /**
         * The path has no underscore, but Provider maps it to the expected_hba1c table; insert,
         * query and delete accept it, and update throws for it.
         */
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/expectedhba1c");

        public static final String[] PROJECTION = {
                "_id",
                "timestamp",
                "calculation_timestamp",
                "expected_hba1c_value",
        };
    }

    public static class EvaluationsContract implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/evaluations");

        public static final String[] PROJECTION = {
                "_id",
                "date",
                "color",
                "description",
                "locale"
        };
    }

    public static class EvaluationDetailsContract implements BaseColumns {
        /**
         * Provider maps this path to the evaluations_details table, whose evaluation_id column is
         * declared as a foreign key to _id in evaluations.
         */
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/evaluations/details");

        public static final String[] PROJECTION = {
                "_id",
                "type",
                "color",
                "name",
                "value",
                "description",
                "evaluation_id"
        };
    }

    public static class EmpowermentContract implements BaseColumns {
        /**
         * Rows here can be inserted, queried and deleted through Provider, but an update call on
         * this URI throws IllegalArgumentException.
         */
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/empowerment");

        public static final String[] PROJECTION = {
                "_id",
                "date",
                "message_title",
                "message_description",
                "improvement_message_title",
                "improvement_message_description",
                "improvement_message_url",
                "current_score",
                "current_hypoglycemia",
                "current_glucose",
                "current_insulin",
                "current_empty",
                "previous_score",
                "previous_hypoglycemia",
                "previous_glucose",
                "previous_insulin",
                "previous_empty"
        };
    }

    public static class DoctorsContract implements BaseColumns {
        /**
         * As with empowerment, update rejects this URI, so a row is changed by deleting it and
         * inserting it again.
         */
        public static final Uri CONTENT_URI = Uri.parse(getBaseUri() + "/doctors");

        public static final String[] PROJECTION = {
                "_id",
                "title",
                "firstname",
                "surname",
                "doctor_id",
                "institution",
                "institution_name",
                "street",
                "postcode",
                "city",
                "country",
                "phone",
                "fax",
                "address_id",
                "access_timestamp"
        };
    }
}

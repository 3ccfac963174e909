/*
 * Serves the app's SQLite database through a ContentProvider, mapping each path from
 * EsystaContract to one table. A static UriMatcher turns an incoming URI into a code; insert,
 * query, update, delete and getType each switch on that code to pick a table and, for the
 * numeric-id forms, an _id condition, then run on the database held by the dbHelper field. That
 * helper is built in onCreate, replaced by resetDatabase, and creates or migrates the schema on
 * first use. Writes that return normally notify the content resolver and query cursors watch their
 * URI, so open cursors learn of changes; applyBatch wraps a list of operations in one transaction.
 */
package com.prirorio.esysta.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class Provider extends ContentProvider {

    /**
     * Holds the path patterns registered in the static block below. For any other URI, match
     * returns NO_MATCH (-1), which every switch sends to its default branch and an
     * IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes for the registered paths; only ITEM and DEVICE carry a row id, and the other
     * codes address a whole table.
     */
    private static final int ITEMS = 1;
    private static final int ITEM = 2;
    private static final int DEVICES = 3;
    private static final int DEVICE = 4;
    private static final int EVALUATIONS = 5;
    private static final int EVALUATION_DETAILS = 6;
    private static final int EMPOWERMENT = 7;
    private static final int EXPECTED_HBA1C = 8;
    private static final int DOCTORS = 9;
    private static final int DEVICES_TALRINIA = 10;

    static {
        // Each pattern is registered under the contract's authority, so a URI with another
        // authority, or with an extra path segment, matches nothing.
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "items",
                ITEMS);
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "items/#",
                ITEM);

        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "devices",
                DEVICES);
        // "#" matches only a segment of digits, so "devices/talrinia" never matches DEVICE and
        // always reaches DEVICES_TALRINIA, whatever the registration order. The same rule means
        // the id segments placed into SQL below are always numeric.
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "devices/#",
                DEVICE);
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "expectedhba1c",
                EXPECTED_HBA1C);
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "evaluations",
                EVALUATIONS);
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "evaluations/details",
                EVALUATION_DETAILS);
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "empowerment",
                EMPOWERMENT);
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "doctors",
                DOCTORS);
        URI_MATCHER.addURI(EsystaContract.getBaseUri().getAuthority(),
                "devices/talrinia",
                DEVICES_TALRINIA);

    }

    /**
     * Owns the database connection. Each operation asks it for the database at call time instead
     * of caching one, so a helper swapped in by resetDatabase is picked up by the next call.
     */
    private DatabaseHelper dbHelper;

    /**
     * Empty public constructor for the framework to instantiate the provider; all setup waits for
     * onCreate.
     */
    public Provider() {
    }

    /**
     * Closes the current helper's database and builds a fresh helper. The database is reopened,
     * and created or upgraded if its file is missing or older, only when the next operation asks
     * for it.
     */
    public void resetDatabase() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = new DatabaseHelper(getContext());
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // One slot per operation; the same array is handed to each operation so it can resolve
        // back-references to earlier results, such as the id of a row inserted earlier in the
        // batch.
        final ContentProviderResult[] results
                = new ContentProviderResult[operations.size()];
        // The insert, update and delete calls made by each operation fetch this same open database
        // from dbHelper on the same thread, so they all run inside this one transaction.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            int i = 0;
            for (ContentProviderOperation operation : operations) {
                // The array index is evaluated before the call, so results[i] and the index passed
                // to apply both use the old value: 0 for the first operation, after which i
                // becomes 1.
                results[i] = operation.apply(this, results, i++);
            }
            // Reached only if no operation threw; without it endTransaction rolls back every
            // change in the batch, and the exception then propagates to the caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // tableName is set by every accepted case, and idClause stays null except for the two
        // single-row URIs.
        String tableName;
        String idClause = null;
        String combinedClause;
        switch (URI_MATCHER.match(uri)) {
            case ITEMS: {
                idClause = null;
                tableName = "items";
                break;
            }
            case ITEM: {
                idClause = "_id = " + uri.getLastPathSegment();
                tableName = "items";
                break;
            }

            case DEVICES: {
                idClause = null;
                tableName = "devices";
                break;
            }
            case DEVICE: {
                idClause = "_id = " + uri.getLastPathSegment();
                tableName = "devices";
                break;
            }
            case EVALUATIONS: {
                tableName = "evaluations";
                break;
            }
            case EVALUATION_DETAILS: {
                tableName = "evaluations_details";
                break;
            }
            case EMPOWERMENT: {
                tableName = "empowerment";
                break;
            }
            case EXPECTED_HBA1C: {
                tableName = "expected_hba1c";
                break;
            }
            case DOCTORS: {
                tableName = "doctors";
                break;
            }
            case DEVICES_TALRINIA: {
                tableName = "devices_talrinia";
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // Merges the row condition with the caller's selection. items/42 with "kind = ?" gives
        // "_id = 42 AND kind = ?", and selectionArgs bind only to the placeholders in the caller's
        // part. A null selection on a collection URI stays null, which deletes every row in the
        // table.
        if (idClause == null) {
            combinedClause = selection;
        } else {
            if (selection == null) {
                combinedClause = idClause;
            } else {
                combinedClause = idClause + " AND " + selection;
            }
        }
        int result = dbHelper.getWritableDatabase().delete(tableName, combinedClause, selectionArgs);

        // The URI is notified even when no row was deleted, and the returned count is the number
        // of rows removed. getContext is null only before the provider is attached, in which case
        // no notification is sent.
        final Context context = getContext();
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Collection paths get vnd.android.cursor.dir types and the two single-row forms get
        // vnd.android.cursor.item types, so a resolver can tell one row from a set.
        switch (URI_MATCHER.match(uri)) {
            case ITEMS: {
                return "vnd.android.cursor.dir/vnd.esysta.item";
            }
            case ITEM: {
                return "vnd.android.cursor.item/vnd.esysta.item";
            }
            case DEVICES: {
                return "vnd.android.cursor.dir/vnd.esysta.device";
            }
            case DEVICE: {
                return "vnd.android.cursor.item/vnd.esysta.device";
            }
            case EVALUATIONS: {
                return "vnd.android.cursor.dir/vnd.esysta.evaluation";
            }
            case EVALUATION_DETAILS: {
                return "vnd.android.cursor.dir/vnd.esysta.evaluation.details";
            }
            case EMPOWERMENT: {
                return "vnd.android.cursor.dir/vnd.esysta.empowerment";
            }
            case EXPECTED_HBA1C: {
                return "vnd.android.cursor.dir/vnd.esysta.expectedhba1c";
            }
            case DOCTORS: {
                return "vnd.android.cursor.dir/vnd.esysta.doctors";
            }
            case DEVICES_TALRINIA: {
                return "vnd.android.cursor.dir/vnd.esysta.devices.talrinia";
            }
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // The copy, or a fresh empty set when null, means the caller's ContentValues are not
        // altered here. With an empty set and no null-column hack, the insert fails and ends in
        // the SQLException below.
        if (values == null) {
            values = new ContentValues();
        } else {
            values = new ContentValues(values);
        }

        String tableName;
        // Only collection URIs are accepted here: items/# and devices/# reach the default branch
        // and throw, because the row id is assigned by the database.
        switch (URI_MATCHER.match(uri)) {
            case ITEMS:
                tableName = "items";
                break;

            case DEVICES:
                tableName = "devices";
                break;
            case EVALUATIONS:
                tableName = "evaluations";
                break;
            case EVALUATION_DETAILS:
                tableName = "evaluations_details";
                break;
            case EMPOWERMENT:
                tableName = "empowerment";
                break;
            case EXPECTED_HBA1C:
                tableName = "expected_hba1c";
                break;
            case DOCTORS:
                tableName = "doctors";
                break;
            case DEVICES_TALRINIA:
                tableName = "devices_talrinia";
                break;

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new rowid, or -1 when the row could not be written.
        long id = database.insert(tableName, null, values);

        // For a new rowid 17 on the items URI, the returned and notified URI is the items URI
        // followed by /17. A cursor from query watches its URI and the rows below it, so a cursor
        // opened on items hears of this insert.
        if (id > 0) {
            Uri insert = ContentUris.withAppendedId(uri, id);
            // Notify listeners
            final Context context = getContext();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.notifyChange(insert, null);
            }
            return insert;
        }

        // A failed insert sends no notification, and the caller gets this exception instead of a
        // URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is opened, and created or upgraded, on the
        // first getReadableDatabase or getWritableDatabase call. Returning true reports a
        // successful start.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String tableName;
        // For single-row URIs the builder carries the _id condition. When the query is built, it
        // is joined to the caller's selection with AND, so a row must satisfy both.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case ITEMS: {
                tableName = "items";
                break;
            }
            case ITEM: {
                tableName = "items";
                queryBuilder.appendWhere("_id = "
                        + uri.getLastPathSegment());
                break;
            }

            case DEVICES: {
                tableName = "devices";
                break;
            }
            case DEVICE: {
                tableName = "devices";
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            }
            case EVALUATIONS: {
                tableName = "evaluations";
                break;
            }
            case EVALUATION_DETAILS: {
                tableName = "evaluations_details";
                break;
            }
            case EMPOWERMENT: {
                tableName = "empowerment";
                break;
            }
            case EXPECTED_HBA1C: {
                tableName = "expected_hba1c";
                break;
            }
            case DOCTORS: {
                tableName = "doctors";
                break;
            }
            case DEVICES_TALRINIA: {
                tableName = "devices_talrinia";
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // A null projection returns every column of the table, and no grouping or having clause is
        // applied.
        queryBuilder.setTables(tableName);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs,
                                           null, null, sortOrder);
        final Context context = getContext();
        if (context != null) {
            // The cursor observes this URI and the URIs below it, so a notifyChange from insert,
            // update or delete on this path, or on one of its row URIs, reaches it. Without a
            // context, the cursor is returned without this notification wiring.
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * The _id handling is the same as in delete, and a null selection on a collection URI updates
     * every row. Only items, devices, their "#" forms, evaluations, evaluations/details and
     * devices/talrinia are accepted here; the other registered URIs throw. The return value is
     * the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String tableName;
        String idClause = null;
        String combinedClause;
        switch (URI_MATCHER.match(uri)) {
            case ITEMS: {
                idClause = null;
                tableName = "items";
                break;
            }
            case ITEM: {
                idClause = "_id = " + uri.getLastPathSegment();
                tableName = "items";
                break;

            }

            case DEVICES: {
                tableName = "devices";
                break;
            }
            case DEVICE: {
                idClause = "_id = " + uri.getLastPathSegment();
                tableName = "devices";
                break;
            }
            case EVALUATIONS: {
                tableName = "evaluations";
                break;
            }
            case EVALUATION_DETAILS: {
                tableName = "evaluations_details";
                break;
            }
            case DEVICES_TALRINIA: {
                tableName = "devices_talrinia";
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // Same merge as in delete: devices/7 with "name = ?" gives "_id = 7 AND name = ?", and a
        // null selection on a collection URI leaves the whole table as the target.
        if (idClause == null) {
            combinedClause = selection;
        } else {
            if (selection == null) {
                combinedClause = idClause;
            } else {
                combinedClause = idClause + " AND " + selection;
            }
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // The returned count is the number of rows matched by the clause; SQLite counts a matched
        // row even when its new values equal the old ones.
        int result = database.update(tableName, values, combinedClause, selectionArgs);
        // The URI is notified as given, even when no row changed; notifying a row URI such as
        // items/7 also reaches cursors watching the items path.
        final Context context = getContext();
        if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.notifyChange(uri, null);
        }
        return result;
    }

    /**
     * Chooses between onCreate for a new database file and onUpgrade for an older one by comparing
     * the file's stored schema version with the version passed to the superclass.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context) {
            // Raising this number triggers onUpgrade on existing files. A file stored with a
            // higher version makes SQLiteOpenHelper's default onDowngrade throw.
            super(context, "esysta.db", null, 8);
        }

        @Override
        public void onCreate(final SQLiteDatabase sqLiteDatabase) {
            // Runs only for a file with no schema yet, and new installs skip every upgrade step,
            // so each column added by a new upgrade case has to be added to these statements too.
            sqLiteDatabase.execSQL("CREATE TABLE items(_id INTEGER PRIMARY KEY,rest_method TEXT,transfer_state TEXT,kind TEXT,cloud_id TEXT,uuid TEXT,event_date INTEGER,persist_date INTEGER,client_create_date INTEGER,client_modify_date INTEGER,time_since_rtc_start_ms INTEGER,locked INTEGER,comment TEXT,ble_sequence_number INTEGER,device_product TEXT,device_kind TEXT,device_type TEXT,device_address TEXT,device_manufacturer TEXT,device_model TEXT,device_name TEXT,device_serial_number TEXT,device_firmware_revision TEXT,device_hardware_revision TEXT,device_unique_id TEXT,device_registration_id INTEGER,glucose_value_mgdl INTEGER,glucose_value_mmoll REAL,glucose_mark TEXT,glucose_mark_locked INTEGER,glucose_measurement_status TEXT,glucose_temperature_status TEXT,insulin_value REAL,insulin_color TEXT,insulin_preparation TEXT,value_manually_changed INTEGER,insulin_preparation_confirmed INTEGER,insulin_type TEXT,insulin_dose_per_increment REAL,insulin_aeration TEXT,insulin_aeration_locked INTEGER,insulin_time_fault INTEGER,insulin_temperature_warning_low INTEGER,insulin_temperature_warning_high INTEGER,insulin_temperature_value REAL,insulin_carpule_change INTEGER,insulin_application_interrupted INTEGER,insulin_mounting_id INTEGER,insulin_raw_increments REAL,carbohydrate_value REAL);");

            sqLiteDatabase.execSQL("CREATE TABLE devices(_id INTEGER PRIMARY KEY,created INTEGER,product TEXT,kind TEXT,type TEXT,address TEXT,manufacturer TEXT,model TEXT,name TEXT,serial_number TEXT,firmware_revision TEXT,hardware_revision TEXT,last_battery_value INTEGER,last_sequence_number INTEGER,insulin_color TEXT,insulin_type TEXT,insulin_preparation TEXT,cloud_id INTEGER,rest_method TEXT,transfer_state TEXT,last_connection INTEGER,insulin_dose_per_increment REAL);");

            sqLiteDatabase.execSQL("CREATE TABLE devices_talrinia(_id INTEGER PRIMARY KEY,device_id INTEGER,software_revision TEXT,hardware_serial_number TEXT,registration_key TEXT,registration_id INTEGER,rtc_id INTEGER,unique_identifier TEXT,resolvable_unique_identifier INTEGER,unique_identifier_masquerade_key TEXT,time_offset INTEGER,session_seed TEXT,mounting_id INTEGER,last_error_event_duid INTEGER,last_trace_event_duid INTEGER,device_status INTEGER);");

            sqLiteDatabase.execSQL("CREATE TABLE expected_hba1c(_id INTEGER PRIMARY KEY,timestamp INTEGER,calculation_timestamp INTEGER,expected_hba1c_value TEXT);");

            sqLiteDatabase.execSQL("CREATE TABLE evaluations(_id INTEGER PRIMARY KEY,date TEXT,color TEXT,description TEXT,locale TEXT);");

            // SQLite checks the foreign key only while foreign-key enforcement is switched on for
            // the connection.
            sqLiteDatabase.execSQL("CREATE TABLE evaluations_details(_id INTEGER PRIMARY KEY,type TEXT,color TEXT,name TEXT,value TEXT,description TEXT,evaluation_id INTEGER, FOREIGN KEY (evaluation_id) REFERENCES evaluations(_id));");

            sqLiteDatabase.execSQL("CREATE TABLE empowerment(_id INTEGER PRIMARY KEY,date INTEGER,message_title TEXT,message_description TEXT,improvement_message_title TEXT,improvement_message_description TEXT,improvement_message_url TEXT,current_score INTEGER,current_hypoglycemia INTEGER,current_glucose INTEGER,current_insulin INTEGER,current_empty INTEGER,previous_score INTEGER,previous_hypoglycemia INTEGER,previous_glucose INTEGER,previous_insulin INTEGER,previous_empty INTEGER);");

            sqLiteDatabase.execSQL("CREATE TABLE doctors(_id INTEGER PRIMARY KEY,title TEXT,firstname TEXT,surname TEXT,doctor_id INTEGER,institution TEXT,institution_name TEXT,street TEXT,postcode TEXT,city TEXT,country TEXT,phone TEXT,fax TEXT,address_id INTEGER,access_timestamp TEXT);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
            // Each case falls through so that all later migration steps run as well
            switch (oldVersion) {
                // A file at version 1 has no devices table. It is created here with its first set
                // of columns, and cases 3 and 6 add the later ones, so files from every starting
                // version end with the same devices columns.
                case 1: {
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN ble_sequence_number INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN device_product TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN device_kind TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN device_firmware_revision TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN device_hardware_revision TEXT;");

                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_time_fault INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_temperature_warning_low INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_temperature_warning_high INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_temperature_value REAL;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_carpule_change INTEGER;");

                    sqLiteDatabase.execSQL("CREATE TABLE devices(_id INTEGER PRIMARY KEY,created INTEGER,product TEXT,kind TEXT,type TEXT,address TEXT,manufacturer TEXT,model TEXT,name TEXT,serial_number TEXT,firmware_revision TEXT,hardware_revision TEXT,last_battery_value INTEGER,last_sequence_number INTEGER,insulin_color TEXT,insulin_type TEXT,insulin_preparation TEXT);");
                }
                // Execution enters at the file's stored version and runs each later case in order;
                // a version 2 file, for example, runs cases 2 through 7, each building on tables
                // the earlier cases made.
                case 2: {
                    sqLiteDatabase.execSQL("CREATE TABLE empowerment(_id INTEGER PRIMARY KEY,date INTEGER,message_title TEXT,message_description TEXT,improvement_message_title TEXT,improvement_message_description TEXT,improvement_message_url TEXT,current_score INTEGER,current_hypoglycemia INTEGER,current_glucose INTEGER,current_insulin INTEGER,current_empty INTEGER,previous_score INTEGER,previous_hypoglycemia INTEGER,previous_glucose INTEGER,previous_insulin INTEGER,previous_empty INTEGER);");

                    sqLiteDatabase.execSQL("CREATE TABLE expected_hba1c(_id INTEGER PRIMARY KEY,timestamp INTEGER,calculation_timestamp INTEGER,expected_hba1c_value TEXT);");
                }
                case 3: {
                    // Created without the title column, which case 4 adds for files coming from
                    // this or an earlier version.
                    sqLiteDatabase.execSQL("CREATE TABLE doctors(_id INTEGER PRIMARY KEY,firstname TEXT,surname TEXT,doctor_id TEXT,institution TEXT,institution_name TEXT,street TEXT,postcode TEXT,city TEXT,country TEXT,phone TEXT,fax TEXT,address_id TEXT,access_timestamp TEXT);");

                    sqLiteDatabase.execSQL("ALTER TABLE devices ADD COLUMN cloud_id INTEGER;");

                    sqLiteDatabase.execSQL("ALTER TABLE devices ADD COLUMN rest_method TEXT;");

                    sqLiteDatabase.execSQL("ALTER TABLE devices ADD COLUMN transfer_state TEXT;");

                    // Rows that existed before these columns were added get cloud_id 0,
                    // rest_method POST and transfer_state PENDING instead of NULL.
                    sqLiteDatabase.execSQL("UPDATE devices SET cloud_id = 0, rest_method = 'POST', transfer_state =  'PENDING';");
                }
                case 4: {
                    sqLiteDatabase.execSQL("ALTER TABLE doctors ADD COLUMN title TEXT;");
                }
                case 5: {
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN time_since_rtc_start_ms INTEGER;");

                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_aeration_locked INTEGER;");
                    // Every existing item gets insulin_aeration_locked 1 and
                    // time_since_rtc_start_ms -1 rather than NULL in the new columns.
                    sqLiteDatabase.execSQL("UPDATE items SET insulin_aeration_locked = 1, time_since_rtc_start_ms = -1;");
                }
                case 6: {
                    // Dropping and recreating the table discards every existing evaluation detail
                    // row and leaves the same definition that onCreate uses.
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS evaluations_details");

                    sqLiteDatabase.execSQL("CREATE TABLE evaluations_details(_id INTEGER PRIMARY KEY,type TEXT,color TEXT,name TEXT,value TEXT,description TEXT,evaluation_id INTEGER, FOREIGN KEY (evaluation_id) REFERENCES evaluations(_id));");

                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_dose_per_increment REAL;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN value_manually_changed INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_preparation_confirmed INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_mounting_id INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN device_unique_id TEXT;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN device_registration_id INTEGER;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_raw_increments REAL;");
                    sqLiteDatabase.execSQL("ALTER TABLE items ADD COLUMN insulin_application_interrupted INTEGER;");
                    // Only rows whose kind is INSULIN get these defaults; items of any other kind
                    // keep NULL in the new columns.
                    sqLiteDatabase.execSQL("UPDATE items SET insulin_dose_per_increment = 1.0, value_manually_changed = 0, insulin_preparation_confirmed = 1, insulin_mounting_id = -1, insulin_raw_increments = 0, insulin_application_interrupted = 0 WHERE kind = 'INSULIN';");

                    sqLiteDatabase.execSQL("ALTER TABLE devices ADD COLUMN last_connection INTEGER;");

                    sqLiteDatabase.execSQL("ALTER TABLE devices ADD COLUMN insulin_dose_per_increment REAL;");

                    // Created without device_status, which case 7 adds, so a file coming from
                    // version 6 or earlier ends with the same columns onCreate makes.
                    sqLiteDatabase.execSQL("CREATE TABLE devices_talrinia(_id INTEGER PRIMARY KEY,device_id INTEGER,software_revision TEXT,hardware_serial_number TEXT,registration_key TEXT,registration_id INTEGER,rtc_id INTEGER,unique_identifier TEXT,resolvable_unique_identifier INTEGER,unique_identifier_masquerade_key TEXT,time_offset INTEGER,session_seed TEXT,mounting_id INTEGER,last_error_event_duid INTEGER,last_trace_event_duid INTEGER);");

                    sqLiteDatabase.execSQL("ALTER TABLE evaluations ADD COLUMN locale TEXT;");
                }
                // The last migration step; a file already stored at version 8 never enters
                // onUpgrade, so a further schema change needs a new case after this one together
                // with a higher version number.
                case 7: {
                // Rows already in devices_talrinia get NULL in the new column.
                sqLiteDatabase.execSQL("ALTER TABLE devices_talrinia ADD COLUMN device_status INTEGER;");
                }
            }
        }

    }
}

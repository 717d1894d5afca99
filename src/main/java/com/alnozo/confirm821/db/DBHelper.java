/*
 * Defines the SQLite schema for the app's local store and manages its creation and version changes
 * through Android's SQLiteOpenHelper. Each table is described by a CREATE TABLE string built from
 * shared type fragments, and each has a matching DROP TABLE string. The framework calls onCreate
 * when the database has not been created yet (stored version 0), onUpgrade when the stored version
 * is below DATABASE_VERSION, and onDowngrade when it is above; here a downgrade is routed through
 * onUpgrade. onUpgrade patches known older schemas with ALTER TABLE statements and in every other
 * case drops all tables and rebuilds them through onCreate, discarding the stored rows.
 */
package com.alnozo.confirm821.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Declared final, so the schema strings and the upgrade policy below cannot be altered by a
 * subclass; callers obtain databases from an instance through the inherited getReadableDatabase or
 * getWritableDatabase.
 */
public final class DBHelper extends SQLiteOpenHelper {

    /**
     * The version stored in the database file is compared with this value on open. Raising it
     * triggers onUpgrade with the old stored value, but onUpgrade has targeted branches only for
     * new versions 7 and 8, so raising it to 9 without a new branch wipes every table on the next
     * open.
     */
    public static final int DATABASE_VERSION = 8;
    /**
     * Name of the database file in the app's private databases directory; changing it makes the
     * helper open a new, empty file and run onCreate rather than onUpgrade.
     */
    public static final String DATABASE_NAME = "confirm8.db";


    /**
     * The type fragments start with a space so that concatenating them right after a column name
     * yields text such as "name TEXT". SQLite treats these declared types as column affinities and
     * does not reject values of another type.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String BLOB_TYPE = " BLOB";
    private static final String NULL_TYPE = " NULL";
    /**
     * Placed before every column except _id, so each column list starts with _id and has no
     * trailing comma; each statement ends with " )".
     */
    private static final String COMMA_SEP = ",";

    /**
     * Every drop uses IF EXISTS, so the wipe branch in onUpgrade keeps going when a table was
     * never created in an older schema instead of failing on the first missing one.
     */
    private static final String SQL_DELETE_CLIENT_GROUP =
            "DROP TABLE IF EXISTS clientgroup";
    private static final String SQL_DELETE_WOS =
            "DROP TABLE IF EXISTS wos";
    private static final String SQL_DELETE_ITEM =
            "DROP TABLE IF EXISTS item";
    private static final String SQL_DELETE_TASK =
            "DROP TABLE IF EXISTS task";
    private static final String SQL_DELETE_ACTIVITY =
            "DROP TABLE IF EXISTS activity";
    private static final String SQL_DELETE_OPTION =
            "DROP TABLE IF EXISTS option";
    private static final String SQL_DELETE_SERVICE =
            "DROP TABLE IF EXISTS service";
    private static final String SQL_DELETE_USER =
            "DROP TABLE IF EXISTS user";
    private static final String SQL_DELETE_SIGNATURE =
            "DROP TABLE IF EXISTS signature";
    private static final String SQL_DELETE_PHOTO =
            "DROP TABLE IF EXISTS photo";
    private static final String SQL_DELETE_STATION =
            "DROP TABLE IF EXISTS station";
    private static final String SQL_DELETE_DOMAIN =
            "DROP TABLE IF EXISTS domain";
    private static final String SQL_DELETE_DEVICE_LOG =
            "DROP TABLE IF EXISTS devicelog";

    private static final String SQL_DELETE_DELETED_PHOTO_KEY =
            "DROP TABLE IF EXISTS deletedphotokey";
    private static final String SQL_DELETE_TASKJON =
            "DROP TABLE IF EXISTS taskjson";
    private static final String SQL_DELETE_DELETED_TASK_SERVICE =
            "DROP TABLE IF EXISTS deletedtaskservice";
    private static final String SQL_DELETE_ITEM_PROPERTY =
            "DROP TABLE IF EXISTS itemproperty";


    /**
     * Each table begins with an INTEGER PRIMARY KEY AUTOINCREMENT _id, so SQLite assigns local row
     * ids and never reuses one after a delete. The client_group_id column holds a separate id that
     * is not declared unique.
     */
    private static final String SQL_CREATE_CLIENT_GROUP =
            "CREATE TABLE IF NOT EXISTS " + "clientgroup"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "client_group_id" + INTEGER_TYPE
                    + COMMA_SEP + "client_group_name" + TEXT_TYPE
                    + COMMA_SEP + "client_group_tradename" + TEXT_TYPE
                    + COMMA_SEP + "client_group_address" + TEXT_TYPE
                    + COMMA_SEP + "client_group_address_complement" + TEXT_TYPE
                    + COMMA_SEP + "client_group_address_number" + TEXT_TYPE
                    + COMMA_SEP + "client_group_city" + TEXT_TYPE
                    + COMMA_SEP + "client_group_district" + TEXT_TYPE
                    + COMMA_SEP + "client_group_state" + TEXT_TYPE
                    +" "
                    + ")";

    /**
     * Client details are stored as columns on each wos row rather than in a separate client table,
     * so they are repeated on every row for the same client. Dates appear both as text and as
     * integer seconds, and the two must be kept in step by whoever writes them. The sync, syncing
     * and error flags are integers because SQLite has no boolean type.
     */
    private static final String SQL_CREATE_WOS =
            "CREATE TABLE IF NOT EXISTS " + "wos"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "client_group_id" + INTEGER_TYPE
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "info" + TEXT_TYPE
                    + COMMA_SEP + "obs" + TEXT_TYPE
                    + COMMA_SEP + "description" + TEXT_TYPE
                    + COMMA_SEP + "checkin_at" + TEXT_TYPE
                    + COMMA_SEP + "checkout_at" + TEXT_TYPE
                    + COMMA_SEP + "start_date" + TEXT_TYPE
                    + COMMA_SEP + "start_date_seconds" + INTEGER_TYPE
                    + COMMA_SEP + "tolerance_before_minutes" + INTEGER_TYPE
                    + COMMA_SEP + "start_date_tolerance_before_seconds" + INTEGER_TYPE
                    + COMMA_SEP + "end_date" + TEXT_TYPE
                    + COMMA_SEP + "end_date_seconds" + INTEGER_TYPE
                    + COMMA_SEP + "tolerance_after_minutes" + INTEGER_TYPE
                    + COMMA_SEP + "start_date_tolerance_after_seconds" + INTEGER_TYPE
                    + COMMA_SEP + "lead" + INTEGER_TYPE
                    + COMMA_SEP + "status" + TEXT_TYPE
                    + COMMA_SEP + "status_description" + TEXT_TYPE
                    + COMMA_SEP + "updated_at" + TEXT_TYPE
                    + COMMA_SEP + "client_address" + TEXT_TYPE
                    + COMMA_SEP + "client_address_complement" + TEXT_TYPE
                    + COMMA_SEP + "client_address_number" + TEXT_TYPE
                    + COMMA_SEP + "client_city" + TEXT_TYPE
                    + COMMA_SEP + "client_id" + INTEGER_TYPE
                    + COMMA_SEP + "client_cnpj" + TEXT_TYPE
                    + COMMA_SEP + "client_contact_name" + TEXT_TYPE
                    + COMMA_SEP + "client_district" + TEXT_TYPE
                    + COMMA_SEP + "client_email" + TEXT_TYPE
                    + COMMA_SEP + "client_headquarters" + INTEGER_TYPE
                    + COMMA_SEP + "client_info" + TEXT_TYPE
                    + COMMA_SEP + "client_landmarks" + TEXT_TYPE
                    + COMMA_SEP + "client_latitude" + REAL_TYPE
                    + COMMA_SEP + "client_longitude" + REAL_TYPE
                    + COMMA_SEP + "client_name" + TEXT_TYPE
                    + COMMA_SEP + "client_phone1" + TEXT_TYPE
                    + COMMA_SEP + "client_phone2" + TEXT_TYPE
                    + COMMA_SEP + "client_state" + TEXT_TYPE
                    + COMMA_SEP + "client_tradename" + TEXT_TYPE
                    + COMMA_SEP + "client_zipcode" + TEXT_TYPE
                    + COMMA_SEP + "priority" + INTEGER_TYPE
                    + COMMA_SEP + "sync" + INTEGER_TYPE
                    + COMMA_SEP + "syncing" + INTEGER_TYPE
                    + COMMA_SEP + "error" + INTEGER_TYPE
                    +" "
                    + ")";

    /**
     * Item rows are tied to a work order only through the integer wos_id; no FOREIGN KEY clause is
     * declared in any table, so deleting a wos row leaves its items in place unless they are
     * deleted separately.
     */
    private static final String SQL_CREATE_ITEM =
            "CREATE TABLE IF NOT EXISTS " + "item"
            + " ( "
            + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
            + COMMA_SEP + "wos_id" + INTEGER_TYPE
            + COMMA_SEP + "item_id" + INTEGER_TYPE
            + COMMA_SEP + "root_id" + INTEGER_TYPE
            + COMMA_SEP + "item_order" + INTEGER_TYPE
            + COMMA_SEP + "brand" + TEXT_TYPE
            + COMMA_SEP + "info" + TEXT_TYPE
            + COMMA_SEP + "model" + TEXT_TYPE
            + COMMA_SEP + "name" + TEXT_TYPE
            + COMMA_SEP + "qrcode" + TEXT_TYPE
            + COMMA_SEP + "serial_number" + TEXT_TYPE
            + COMMA_SEP + "type" + TEXT_TYPE
            + COMMA_SEP + "updated_at" + TEXT_TYPE
            + COMMA_SEP + "is_complete" + INTEGER_TYPE
            + COMMA_SEP + "tag" + TEXT_TYPE
            + COMMA_SEP + "capacity" + TEXT_TYPE
            + COMMA_SEP + "warranty" + TEXT_TYPE
            + COMMA_SEP + "local_path" + TEXT_TYPE
            + COMMA_SEP + "service_key" + TEXT_TYPE
            +" "
            + ")";

    /**
     * The task, activity, option, signature and photo tables repeat the same chain of key columns
     * (wos_id, service_id, service_sequence, item_id, item_root_id, task_id and, below task,
     * activity_id), and a row is located by matching that whole combination.
     */
    private static final String SQL_CREATE_TASK =
            "CREATE TABLE IF NOT EXISTS " + "task"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_sequence" + INTEGER_TYPE
                    + COMMA_SEP + "item_id" + INTEGER_TYPE
                    + COMMA_SEP + "item_root_id" + INTEGER_TYPE
                    + COMMA_SEP + "task_id" + INTEGER_TYPE
                    + COMMA_SEP + "name" + TEXT_TYPE
                    + COMMA_SEP + "type" + TEXT_TYPE
                    + COMMA_SEP + "info" + TEXT_TYPE
                    + COMMA_SEP + "mandatory" + INTEGER_TYPE
                    + COMMA_SEP + "is_complete" + INTEGER_TYPE
                    +" "
                    + ")";

    /**
     * updated_at is declared INTEGER here, while wos, item and devicelog declare it TEXT, so code
     * reading or writing this column has to use the type of the table at hand. The photo_gallery
     * column at the end is the one that onUpgrade adds with ALTER TABLE for databases older than
     * version 7.
     */
    private static final String SQL_CREATE_ACTIVITY =
            "CREATE TABLE IF NOT EXISTS " + "activity"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_sequence" + INTEGER_TYPE
                    + COMMA_SEP + "item_id" + INTEGER_TYPE
                    + COMMA_SEP + "item_root_id" + INTEGER_TYPE
                    + COMMA_SEP + "task_id" + INTEGER_TYPE
                    + COMMA_SEP + "activity_id" + INTEGER_TYPE
                    + COMMA_SEP + "title" + TEXT_TYPE
                    + COMMA_SEP + "type" + TEXT_TYPE
                    + COMMA_SEP + "unit" + TEXT_TYPE
                    + COMMA_SEP + "default_value" + TEXT_TYPE
                    + COMMA_SEP + "value" + TEXT_TYPE
                    + COMMA_SEP + "has_obs" + INTEGER_TYPE
                    + COMMA_SEP + "obs" + TEXT_TYPE
                    + COMMA_SEP + "mandatory" + INTEGER_TYPE
                    + COMMA_SEP + "indo" + TEXT_TYPE
                    + COMMA_SEP + "fill_order" + INTEGER_TYPE
                    + COMMA_SEP + "updated_at" + INTEGER_TYPE
                    + COMMA_SEP + "sync" + INTEGER_TYPE
                    + COMMA_SEP + "local_path" + TEXT_TYPE
                    + COMMA_SEP + "service_key" + TEXT_TYPE
                    + COMMA_SEP + "photo_gallery" + INTEGER_TYPE
                    +" "
                    + ")";

    /**
     * One row per selectable option of an activity; is_selected is stored as an integer flag.
     */
    private static final String SQL_CREATE_OPTION =
            "CREATE TABLE IF NOT EXISTS " + "option"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_sequence" + INTEGER_TYPE
                    + COMMA_SEP + "item_id" + INTEGER_TYPE
                    + COMMA_SEP + "item_root_id" + INTEGER_TYPE
                    + COMMA_SEP + "task_id" + INTEGER_TYPE
                    + COMMA_SEP + "activity_id" + INTEGER_TYPE
                    + COMMA_SEP + "option_id" + INTEGER_TYPE
                    + COMMA_SEP + "title" + TEXT_TYPE
                    + COMMA_SEP + "is_selected" + INTEGER_TYPE
                    +" "
                    + ")";

    /**
     * Unlike the tables below it, service rows carry no service_sequence or item columns, only
     * wos_id, service_id and task_id.
     */
    private static final String SQL_CREATE_SERVICE =
            "CREATE TABLE IF NOT EXISTS " + "service"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_id" + INTEGER_TYPE
                    + COMMA_SEP + "task_id" + INTEGER_TYPE
                    + COMMA_SEP + "name" + TEXT_TYPE
                    + COMMA_SEP + "info" + TEXT_TYPE
                    + COMMA_SEP + "mandatory" + INTEGER_TYPE
                    + COMMA_SEP + "is_complete" + INTEGER_TYPE
                    +" "
                    + ")";


    /**
     * Links users to a work order by wos_id; lead is an integer flag, matching the lead column on
     * wos.
     */
    private static final String SQL_CREATE_USER =
            "CREATE TABLE IF NOT EXISTS " + "user"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "user_id" + INTEGER_TYPE
                    + COMMA_SEP + "user_name" + TEXT_TYPE
                    + COMMA_SEP + "lead" + INTEGER_TYPE
                    +" "
                    + ")";



    /**
     * Signatures and photos store a local_path on the device together with a service_key and an
     * integer sync flag, keeping the file reference apart from the row's key columns.
     */
    private static final String SQL_CREATE_SIGNATURE =
            "CREATE TABLE IF NOT EXISTS " + "signature"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_sequence" + INTEGER_TYPE
                    + COMMA_SEP + "item_id" + INTEGER_TYPE
                    + COMMA_SEP + "item_root_id" + INTEGER_TYPE
                    + COMMA_SEP + "task_id" + INTEGER_TYPE
                    + COMMA_SEP + "activity_id" + INTEGER_TYPE
                    + COMMA_SEP + "user_id" + INTEGER_TYPE
                    + COMMA_SEP + "user_name" + TEXT_TYPE
                    + COMMA_SEP + "local_path" + TEXT_TYPE
                    + COMMA_SEP + "service_key" + TEXT_TYPE
                    + COMMA_SEP + "updated_at" + INTEGER_TYPE
                    + COMMA_SEP + "sync" + INTEGER_TYPE
                    +" "
                    + ")";

    /**
     * Same key columns and file columns as signature, with a title in place of the user fields.
     */
    private static final String SQL_CREATE_PHOTO =
            "CREATE TABLE IF NOT EXISTS " + "photo"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_sequence" + INTEGER_TYPE
                    + COMMA_SEP + "item_id" + INTEGER_TYPE
                    + COMMA_SEP + "item_root_id" + INTEGER_TYPE
                    + COMMA_SEP + "task_id" + INTEGER_TYPE
                    + COMMA_SEP + "activity_id" + INTEGER_TYPE
                    + COMMA_SEP + "title" + TEXT_TYPE
                    + COMMA_SEP + "local_path" + TEXT_TYPE
                    + COMMA_SEP + "service_key" + TEXT_TYPE
                    + COMMA_SEP + "updated_at" + INTEGER_TYPE
                    + COMMA_SEP + "sync" + INTEGER_TYPE
                    +" "
                            + ")";

    /**
     * The loggedout and domain columns at the end are the two that the version 8 upgrade adds with
     * ALTER TABLE. Because the ALTER statements give them defaults and this string does not, an
     * upgraded database fills them in existing rows while on a fresh install they stay null until
     * written.
     */
    private static final String SQL_CREATE_STATION =
            "CREATE TABLE IF NOT EXISTS " + "station"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "device_token" + TEXT_TYPE
                    + COMMA_SEP + "device_token_status" + INTEGER_TYPE
                    + COMMA_SEP + "username" + TEXT_TYPE
                    + COMMA_SEP + "info" + TEXT_TYPE
                    + COMMA_SEP + "type" + TEXT_TYPE
                    + COMMA_SEP + "sync" + INTEGER_TYPE
                    + COMMA_SEP + "last_sync" + INTEGER_TYPE
                    + COMMA_SEP + "filter_date_begin" + INTEGER_TYPE
                    + COMMA_SEP + "filter_date_end" + INTEGER_TYPE
                    + COMMA_SEP + "loggedout" + INTEGER_TYPE
                    + COMMA_SEP + "domain" + TEXT_TYPE
                    +" "
                    + ")";

    /**
     * Holds the host and port settings for a domain, plus a logo key with its local_path on the
     * device.
     */
    private static final String SQL_CREATE_DOMAIN =
            "CREATE TABLE IF NOT EXISTS " + "domain"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "name" + TEXT_TYPE
                    + COMMA_SEP + "client_name" + INTEGER_TYPE
                    + COMMA_SEP + "host" + TEXT_TYPE
                    + COMMA_SEP + "port" + INTEGER_TYPE
                    + COMMA_SEP + "logo_image_key" + TEXT_TYPE
                    + COMMA_SEP + "local_path" + TEXT_TYPE
                    +" "
                    + ")";

    /**
     * Each log row stores a location as REAL latitude and longitude, with battery as an integer
     * and updated_at as text.
     */
    private static final String SQL_CREATE_DEVICE_LOG =
            "CREATE TABLE IF NOT EXISTS " + "devicelog"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "type" + TEXT_TYPE
                    + COMMA_SEP + "latitude" + REAL_TYPE
                    + COMMA_SEP + "longitude" + REAL_TYPE
                    + COMMA_SEP + "battery" + INTEGER_TYPE
                    + COMMA_SEP + "network" + TEXT_TYPE
                    + COMMA_SEP + "app_version" + TEXT_TYPE
                    + COMMA_SEP + "updated_at" + TEXT_TYPE
                    +" "
                    + ")";

    /**
     * Holds only a wos_id and a photo key string per row, so these rows can be queried apart from
     * the photo table.
     */
    private static final String SQL_CREATE_DELETED_PHOTO_KEY =
            "CREATE TABLE IF NOT EXISTS " + "deletedphotokey"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "photo_key" + TEXT_TYPE
                    +" "
                    + ")";


    /**
     * Stores a json document as plain TEXT per wos_id and task_id; SQLite does not check that it
     * is valid JSON.
     */
    private static final String SQL_CREATE_TASKJON =
            "CREATE TABLE IF NOT EXISTS " + "taskjson"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "task_id" + INTEGER_TYPE
                    + COMMA_SEP + "json" + TEXT_TYPE
                            +" "
                            + ")";
    //DeletedTaskServiceTable
    private static final String  SQL_CREATE_DELETED_TASK_SERVICE =
            "CREATE TABLE IF NOT EXISTS " + "deletedtaskservice"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_id" + INTEGER_TYPE
                    + COMMA_SEP + "service_sequence" + INTEGER_TYPE
                    +" "
                    + ")";
    //ItemPropertyTable
    private static final String  SQL_CREATE_ITEM_PROPERTY =
            "CREATE TABLE IF NOT EXISTS " + "itemproperty"
                    + " ( "
                    + "_id" + INTEGER_TYPE + PRIMARY_KEY + " AUTOINCREMENT"
                    + COMMA_SEP + "wos_id" + INTEGER_TYPE
                    + COMMA_SEP + "item_id" + INTEGER_TYPE
                    + COMMA_SEP + "item_root_id" + INTEGER_TYPE
                    + COMMA_SEP + "title" + TEXT_TYPE
                    + COMMA_SEP + "value" + TEXT_TYPE
                    +" "
                    + ")";


    /**
     * A null cursor factory selects the default cursors. The constructor opens nothing; the file
     * is created or migrated on the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Tables are created in the same order as they are dropped in onUpgrade, but with no foreign
     * keys the order has no effect. IF NOT EXISTS lets this method also run after the wipe in
     * onUpgrade without failing on any table that survived.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_CLIENT_GROUP);
        sqLiteDatabase.execSQL(SQL_CREATE_WOS);
        sqLiteDatabase.execSQL(SQL_CREATE_ITEM);
        sqLiteDatabase.execSQL(SQL_CREATE_TASK);
        sqLiteDatabase.execSQL(SQL_CREATE_ACTIVITY);
        sqLiteDatabase.execSQL(SQL_CREATE_OPTION);
        sqLiteDatabase.execSQL(SQL_CREATE_SERVICE);
        sqLiteDatabase.execSQL(SQL_CREATE_USER);
        sqLiteDatabase.execSQL(SQL_CREATE_SIGNATURE);
        sqLiteDatabase.execSQL(SQL_CREATE_PHOTO);
        sqLiteDatabase.execSQL(SQL_CREATE_STATION);
        sqLiteDatabase.execSQL(SQL_CREATE_DOMAIN);
        sqLiteDatabase.execSQL(SQL_CREATE_DEVICE_LOG);
        sqLiteDatabase.execSQL(SQL_CREATE_DELETED_PHOTO_KEY);
        sqLiteDatabase.execSQL(SQL_CREATE_TASKJON);
        sqLiteDatabase.execSQL(SQL_CREATE_DELETED_TASK_SERVICE);
        sqLiteDatabase.execSQL(SQL_CREATE_ITEM_PROPERTY);
    }

    /**
     * Without this override SQLiteOpenHelper throws on a downgrade. Passed to onUpgrade,
     * oldVersion is always greater than newVersion, so neither targeted branch can match and every
     * downgrade wipes and recreates all tables; for example, old 8 and new 7 fails the first test
     * because 8 is not at most 6.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override

    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Worked example: a stored version of 5 opened by a build at version 7 adds photo_gallery
        // and nothing else. Existing activity rows get 0 from the DEFAULT clause, not null.
        if (oldVersion <= 6 && newVersion == 7) {
            sqLiteDatabase.execSQL("ALTER TABLE activity ADD COLUMN photo_gallery INTEGER DEFAULT 0");
        }
        else if (oldVersion <= 7 && newVersion == 8) {
            // versions before 7 also lack the photo_gallery column
            if (oldVersion <= 6) {
                // Worked example: stored version 6 opened at version 8 reaches this branch, adds
                // photo_gallery here, then adds both station columns; stored version 7 skips this
                // statement because version 7 already has photo_gallery.
                sqLiteDatabase.execSQL("ALTER TABLE activity ADD COLUMN photo_gallery INTEGER DEFAULT 0");
            }
            // Runs for every stored version up to 7 when the target is 8. ALTER TABLE ADD COLUMN
            // fails if the column already exists, so this relies on version 7 and earlier station
            // tables lacking loggedout and domain.
            sqLiteDatabase.execSQL("ALTER TABLE station ADD COLUMN loggedout INTEGER DEFAULT 0");
            // The DEFAULT clause gives rows already in station a value for domain instead of null.
            sqLiteDatabase.execSQL("ALTER TABLE station ADD COLUMN domain TEXT DEFAULT ''");
        }
        else{
            // Any other version change: discard all tables and start over
            sqLiteDatabase.execSQL(SQL_DELETE_CLIENT_GROUP);
            // Drops all seventeen tables named in onCreate, so every local row is lost, including
            // the station row with its device token and filter settings.
            sqLiteDatabase.execSQL(SQL_DELETE_WOS);
            sqLiteDatabase.execSQL(SQL_DELETE_ITEM);
            sqLiteDatabase.execSQL(SQL_DELETE_TASK);
            sqLiteDatabase.execSQL(SQL_DELETE_ACTIVITY);
            sqLiteDatabase.execSQL(SQL_DELETE_OPTION);
            sqLiteDatabase.execSQL(SQL_DELETE_SERVICE);
            sqLiteDatabase.execSQL(SQL_DELETE_USER);
            sqLiteDatabase.execSQL(SQL_DELETE_SIGNATURE);
            sqLiteDatabase.execSQL(SQL_DELETE_PHOTO);
            sqLiteDatabase.execSQL(SQL_DELETE_STATION);
            sqLiteDatabase.execSQL(SQL_DELETE_DOMAIN);
            sqLiteDatabase.execSQL(SQL_DELETE_DEVICE_LOG);
            sqLiteDatabase.execSQL(SQL_DELETE_DELETED_PHOTO_KEY);
            sqLiteDatabase.execSQL(SQL_DELETE_TASKJON);
            sqLiteDatabase.execSQL(SQL_DELETE_DELETED_TASK_SERVICE);
            sqLiteDatabase.execSQL(SQL_DELETE_ITEM_PROPERTY);
            // Rebuilds every table from the current create strings, so after this branch the
            // schema matches a fresh install at DATABASE_VERSION.
            onCreate(sqLiteDatabase);
        }
    }
}

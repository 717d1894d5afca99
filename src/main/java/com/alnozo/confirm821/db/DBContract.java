/*
 * Declares the SQLite table and column names of a local database as string constants, with one
 * nested holder class per table that carries TABLE_NAME and its COLUMN_NAME_* values. Every holder
 * implements android.provider.BaseColumns, so each also inherits _ID ("_id") and _COUNT ("_count")
 * next to its own columns. There is no logic or state here. SQL and ContentValues keys built from
 * these constants see only the string values, never the Java names. Many tables reuse the same
 * column strings, such as wos_id, task_id, service_id and service_sequence, so queries can match
 * rows across tables on those shared names.
 */
package com.alnozo.confirm821.db;

import android.provider.BaseColumns;

/**
 * Being final, the class cannot be subclassed, and the nested holders are abstract, so their
 * constants are only ever reached statically, as in DBContract.WOSTable.TABLE_NAME.
 */
public final class DBContract{

    //DATA CONTRACT

    public DBContract(){}

    /**
     * Within one holder the column strings must stay distinct from each other, because two
     * constants with the same value would name one and the same column. Editing a value renames
     * the column for every statement built from that constant.
     */
    public static abstract class DomainTable implements BaseColumns {

        public static final String TABLE_NAME = "domain";

        public static final String COLUMN_NAME_DOMAIN_NAME = "name";
        public static final String COLUMN_NAME_DOMAIN_HOST = "host";
        public static final String COLUMN_NAME_DOMAIN_PORT = "port";
        public static final String COLUMN_NAME_DOMAIN_LOCAL_PATH = "local_path";
        /**
         * The Java name says SERVICE_KEY, but the stored column string is logo_image_key, so any
         * cursor lookup by column name has to use logo_image_key.
         */
        public static final String COLUMN_NAME_DOMAIN_SERVICE_KEY = "logo_image_key";
        /**
         * Same string as WOSTable.COLUMN_NAME_WOS_CLIENT_NAME, so a join of domain and wos needs a
         * table qualifier to tell the two client_name columns apart.
         */
        public static final String COLUMN_NAME_DOMAIN_CLIENT_NAME = "client_name";

    }

    /**
     * Client identity, contact, address and location fields sit directly on each wos row rather
     * than in a table of their own, next to the sync and check-in columns.
     */
    public static abstract class WOSTable implements BaseColumns {

        public static final String TABLE_NAME = "wos";

        /**
         * The string wos_id recurs in most other holders (user, taskjson, service, task, activity,
         * option, item, itemproperty, photo, signature, devicelog and both deleted* tables), which
         * is the shared name those tables can be matched on.
         */
        public static final String COLUMN_NAME_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_WOS_LEAD = "lead";
        public static final String COLUMN_NAME_WOS_DESCRIPTION = "description";
        public static final String COLUMN_NAME_WOS_STATUS = "status";
        public static final String COLUMN_NAME_WOS_STATUS_DESCRIPTION = "status_description";
        public static final String COLUMN_NAME_WOS_PRIORITY = "priority";
        public static final String COLUMN_NAME_WOS_START_DATE = "start_date";
        public static final String COLUMN_NAME_WOS_END_DATE = "end_date";
        /**
         * Each date has two columns under separate names, start_date with start_date_seconds and
         * end_date with end_date_seconds. Writing one column leaves the other untouched.
         */
        public static final String COLUMN_NAME_WOS_START_DATE_SECONDS = "start_date_seconds";
        public static final String COLUMN_NAME_WOS_END_DATE_SECONDS = "end_date_seconds";
        public static final String COLUMN_NAME_WOS_OBS = "obs";
        public static final String COLUMN_NAME_WOS_INFO = "info";
        public static final String COLUMN_NAME_WOS_CLIENT_ID = "client_id";
        public static final String COLUMN_NAME_WOS_CLIENT_NAME = "client_name";
        public static final String COLUMN_NAME_WOS_CLIENT_TRADENAME = "client_tradename";
        public static final String COLUMN_NAME_WOS_CLIENT_CNPJ = "client_cnpj";
        public static final String COLUMN_NAME_WOS_CLIENT_HEADQUARTERS = "client_headquarters";
        public static final String COLUMN_NAME_WOS_CLIENT_LATITUDE = "client_latitude";
        public static final String COLUMN_NAME_WOS_CLIENT_LONGITUDE = "client_longitude";
        public static final String COLUMN_NAME_WOS_CLIENT_CONTACT_NAME = "client_contact_name";
        public static final String COLUMN_NAME_WOS_CLIENT_PHONE1 = "client_phone1";
        public static final String COLUMN_NAME_WOS_CLIENT_PHONE2 = "client_phone2";
        public static final String COLUMN_NAME_WOS_CLIENT_EMAIL = "client_email";
        public static final String COLUMN_NAME_WOS_CLIENT_ADDRESS = "client_address";
        public static final String COLUMN_NAME_WOS_CLIENT_ADDRESS_NUMBER = "client_address_number";
        public static final String COLUMN_NAME_WOS_CLIENT_ADDRESS_COMPLEMENT = "client_address_complement";
        public static final String COLUMN_NAME_WOS_CLIENT_DISTRICT = "client_district";
        public static final String COLUMN_NAME_WOS_CLIENT_CITY = "client_city";
        public static final String COLUMN_NAME_WOS_CLIENT_STATE = "client_state";
        public static final String COLUMN_NAME_WOS_CLIENT_ZIPCODE = "client_zipcode";
        public static final String COLUMN_NAME_WOS_CLIENT_LANDMARKS = "client_landmarks";
        public static final String COLUMN_NAME_WOS_CLIENT_INFO = "client_info";
        /**
         * Same string as ClientGroupTable.COLUMN_NAME_CLIENT_GROUP_ID, so wos rows and clientgroup
         * rows can be matched on client_group_id without renaming.
         */
        public static final String COLUMN_NAME_WOS_CLIENT_GROUP_ID = "client_group_id";
        public static final String COLUMN_NAME_WOS_UPDATED_AT = "updated_at";
        /**
         * The string sync also names a column in the station, activity, photo and signature
         * tables, and error and syncing are separate columns beside it on this table.
         */
        public static final String COLUMN_NAME_WOS_SYNC = "sync";
        public static final String COLUMN_NAME_WOS_ERROR = "error";
        public static final String COLUMN_NAME_WOS_SYNCING = "syncing";
        /**
         * Tolerance appears twice, as seconds columns and as minutes columns. These are four
         * independent columns, so 15 in tolerance_before_minutes matches 900 in
         * start_date_tolerance_before_seconds only if both are written that way.
         */
        public static final String COLUMN_NAME_WOS_START_DATE_TOLERANCE_BEFORE_SECONDS = "start_date_tolerance_before_seconds";
        public static final String COLUMN_NAME_WOS_START_DATE_TOLERANCE_AFTER_SECONDS = "start_date_tolerance_after_seconds";
        public static final String COLUMN_NAME_WOS_TOLERANCE_BEFORE_MINUTES = "tolerance_before_minutes";
        public static final String COLUMN_NAME_WOS_TOLERANCE_AFTER_MINUTES = "tolerance_after_minutes";
        public static final String COLUMN_NAME_WOS_CHECKIN_AT = "checkin_at";
        public static final String COLUMN_NAME_WOS_CHECKOUT_AT = "checkout_at";

    }

    /**
     * Station columns cover a username, a device token with its status, a begin and end date
     * filter, and sync bookkeeping.
     */
    public static abstract class StationTable implements BaseColumns {

        public static final String TABLE_NAME = "station";

        public static final String COLUMN_NAME_STATION_USERNAME = "username";
        public static final String COLUMN_NAME_STATION_TOKEN = "device_token";
        public static final String COLUMN_NAME_STATION_TOKEN_STATUS = "device_token_status";
        public static final String COLUMN_NAME_STATION_FILTER_DATE_BEGIN = "filter_date_begin";
        public static final String COLUMN_NAME_STATION_FILTER_DATE_END = "filter_date_end";
        public static final String COLUMN_NAME_STATION_TYPE = "type";
        /**
         * The column string domain is the same as DomainTable.TABLE_NAME, but here it is a column
         * of station, not a reference to that table by SQL.
         */
        public static final String COLUMN_NAME_STATION_DOMAIN = "domain";
        public static final String COLUMN_NAME_STATION_SYNC = "sync";
        public static final String COLUMN_NAME_STATION_LAST_SYNC = "last_sync";
        public static final String COLUMN_NAME_STATION_INFO = "info";
        /**
         * The column string is loggedout, written as one word with no underscore, unlike the other
         * multi-word names in this holder.
         */
        public static final String COLUMN_NAME_STATION_LOGGED_OUT = "loggedout";

    }

    /**
     * The column lead also exists in WOSTable, so a join of user and wos on wos_id needs a
     * qualifier to tell the two lead columns apart.
     */
    public static abstract class UserTable implements BaseColumns {

        public static final String TABLE_NAME = "user";

        public static final String COLUMN_NAME_USER_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_USER_NAME = "user_name";
        public static final String COLUMN_NAME_USER_LEAD = "lead";

    }

    /**
     * Every column here is prefixed client_group_, which keeps the names from colliding with the
     * client_* columns of WOSTable when the two are joined.
     */
    public static abstract class ClientGroupTable implements BaseColumns {

        public static final String TABLE_NAME = "clientgroup";

        public static final String COLUMN_NAME_CLIENT_GROUP_ID = "client_group_id";
        public static final String COLUMN_NAME_CLIENT_GROUP_NAME = "client_group_name";
        public static final String COLUMN_NAME_CLIENT_GROUP_TRADENAME = "client_group_tradename";
        public static final String COLUMN_NAME_CLIENT_GROUP_ADDRESS = "client_group_address";
        public static final String COLUMN_NAME_CLIENT_GROUP_ADDRESS_NUMBER = "client_group_address_number";
        public static final String COLUMN_NAME_CLIENT_GROUP_ADDRESS_COMPLEMENT = "client_group_address_complement";
        public static final String COLUMN_NAME_CLIENT_GROUP_DISTRICT = "client_group_district";
        public static final String COLUMN_NAME_CLIENT_GROUP_CITY = "client_group_city";
        public static final String COLUMN_NAME_CLIENT_GROUP_STATE = "client_group_state";

    }

    /**
     * Keys a json column by task_id and wos_id, the same strings used by TaskTable, so a task row
     * and its json row can be matched on both values.
     */
    public static abstract class TaskJsonTable implements BaseColumns {

        public static final String TABLE_NAME = "taskjson";

        public static final String COLUMN_NAME_TASKJSON_TASK_ID = "task_id";
        public static final String COLUMN_NAME_TASKJSON_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_TASKJSON_JSON = "json";

    }

    /**
     * ServiceTable and TaskTable share the column strings name, mandatory, is_complete and info,
     * so a join between them needs table qualifiers for each of these.
     */
    public static abstract class ServiceTable implements BaseColumns {

        public static final String TABLE_NAME = "service";

        public static final String COLUMN_NAME_SERVICE_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_SERVICE_TASK_ID = "task_id";
        public static final String COLUMN_NAME_SERVICE_NAME = "name";
        public static final String COLUMN_NAME_SERVICE_MANDATORY = "mandatory";
        /**
         * The Java name says IS_COMPLETED, but the stored string is is_complete. The same string
         * is used in TaskTable and ItemTable.
         */
        public static final String COLUMN_NAME_SERVICE_IS_COMPLETED = "is_complete";
        public static final String COLUMN_NAME_SERVICE_INFO = "info";

    }

    /**
     * Task rows carry service_id and service_sequence together, so one service can appear in
     * several sequence positions under the same wos_id.
     */
    public static abstract class TaskTable implements BaseColumns {

        public static final String TABLE_NAME = "task";

        public static final String COLUMN_NAME_TASK_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_TASK_ID = "task_id";
        public static final String COLUMN_NAME_TASK_SERVICE_ID = "service_id";
        /**
         * The string service_sequence also appears in activity, option, photo, signature and
         * deletedtaskservice under constants named *_TASK_SERVICE_SEQUENCE or
         * *_DELETE_TASK_SERVICE_SEQUENCE.
         */
        public static final String COLUMN_NAME_TASK_SERVICE_SEQUENCE = "service_sequence";
        public static final String COLUMN_NAME_TASK_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_TASK_ITEM_ROOT_ID = "item_root_id";
        public static final String COLUMN_NAME_TASK_NAME = "name";
        public static final String COLUMN_NAME_TASK_TYPE = "type";
        public static final String COLUMN_NAME_TASK_MANDATORY = "mandatory";
        public static final String COLUMN_NAME_TASK_IS_COMPLETED = "is_complete";
        public static final String COLUMN_NAME_TASK_INFO = "info";

    }

    /**
     * Activity, option, photo and signature rows all carry the same locating columns: wos_id,
     * task_id, service_sequence, service_id, item_id and item_root_id. Matching rows across these
     * tables works on those shared strings.
     */
    public static abstract class ActivityTable implements BaseColumns {

        public static final String TABLE_NAME = "activity";

        public static final String COLUMN_NAME_ACTIVITY_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_ACTIVITY_TASK_ID = "task_id";
        public static final String COLUMN_NAME_ACTIVITY_TASK_SERVICE_SEQUENCE = "service_sequence";
        /**
         * service_key also names a column in ItemTable, PhotoTable and SignatureTable.
         */
        public static final String COLUMN_NAME_ACTIVITY_SERVICE_KEY = "service_key";
        public static final String COLUMN_NAME_ACTIVITY_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_ACTIVITY_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_ACTIVITY_ITEM_ROOT_ID = "item_root_id";
        public static final String COLUMN_NAME_ACTIVITY_INFO = "indo";
        public static final String COLUMN_NAME_ACTIVITY_TYPE = "type";
        public static final String COLUMN_NAME_ACTIVITY_TITLE = "title";
        /**
         * fill_order and the other columns here are plain names only, and nothing in this holder
         * sets their type, default or ordering.
         */
        public static final String COLUMN_NAME_ACTIVITY_FILL_ORDER = "fill_order";
        public static final String COLUMN_NAME_ACTIVITY_UPDATED_AT = "updated_at";
        public static final String COLUMN_NAME_ACTIVITY_HAS_OBS = "has_obs";
        public static final String COLUMN_NAME_ACTIVITY_OBS = "obs";
        public static final String COLUMN_NAME_ACTIVITY_LOCAL_PATH = "local_path";
        public static final String COLUMN_NAME_ACTIVITY_PHOTO_GALLERY = "photo_gallery";
        public static final String COLUMN_NAME_ACTIVITY_MANDATORY = "mandatory";
        public static final String COLUMN_NAME_ACTIVITY_SYNC = "sync";
        public static final String COLUMN_NAME_ACTIVITY_DEFAULT_VALUE = "default_value";
        public static final String COLUMN_NAME_ACTIVITY_VALUE = "value";
        public static final String COLUMN_NAME_ACTIVITY_UNIT = "unit";

    }

    /**
     * Each option row points at its activity through activity_id, the same string as
     * ActivityTable.COLUMN_NAME_ACTIVITY_ID, on top of the shared locating columns.
     */
    public static abstract class OptionTable implements BaseColumns {

        /**
         * The table name option is used as given, and statements built from TABLE_NAME insert it
         * unquoted unless the caller adds quoting.
         */
        public static final String TABLE_NAME = "option";

        public static final String COLUMN_NAME_OPTION_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_OPTION_TASK_ID = "task_id";
        public static final String COLUMN_NAME_OPTION_TASK_SERVICE_SEQUENCE = "service_sequence";
        public static final String COLUMN_NAME_OPTION_ID = "option_id";
        public static final String COLUMN_NAME_OPTION_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_OPTION_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_OPTION_ITEM_ROOT_ID = "item_root_id";
        public static final String COLUMN_NAME_OPTION_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_OPTION_TITLE = "title";
        public static final String COLUMN_NAME_OPTION_IS_SELECTED = "is_selected";

    }

    /**
     * Item rows carry descriptive columns (brand, model, capacity, serial_number, qrcode, tag)
     * along with wos_id, is_complete and updated_at.
     */
    public static abstract class ItemTable implements BaseColumns {

        public static final String TABLE_NAME = "item";

        public static final String COLUMN_NAME_ITEM_ID = "item_id";
        /**
         * The stored column here is root_id, while every other holder names the same idea
         * item_root_id, so joins from item to those tables pair root_id with item_root_id
         * explicitly.
         */
        public static final String COLUMN_NAME_ITEM_ROOT_ID = "root_id";
        public static final String COLUMN_NAME_ITEM_SERVICE_KEY = "service_key";
        public static final String COLUMN_NAME_ITEM_NAME = "name";
        public static final String COLUMN_NAME_ITEM_TYPE = "type";
        public static final String COLUMN_NAME_ITEM_INFO = "info";
        /**
         * The column is item_order rather than order, and ORDER is an SQL keyword that would need
         * quoting as a bare column name.
         */
        public static final String COLUMN_NAME_ITEM_ORDER = "item_order";
        public static final String COLUMN_NAME_ITEM_WARRANTY = "warranty";
        public static final String COLUMN_NAME_ITEM_QRCODE = "qrcode";
        public static final String COLUMN_NAME_ITEM_BRAND = "brand";
        public static final String COLUMN_NAME_ITEM_MODEL = "model";
        public static final String COLUMN_NAME_ITEM_CAPACITY = "capacity";
        public static final String COLUMN_NAME_ITEM_SERIAL_NUMBER = "serial_number";
        public static final String COLUMN_NAME_ITEM_LOCAL_PATH = "local_path";
        public static final String COLUMN_NAME_ITEM_TAG = "tag";
        public static final String COLUMN_NAME_ITEM_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_ITEM_IS_COMPLETED = "is_complete";
        public static final String COLUMN_NAME_ITEM_UPDATED_AT = "updated_at";

    }

    /**
     * Each row holds one title and value pair for an item, located by item_id, item_root_id and
     * wos_id. An item with several properties therefore has several rows.
     */
    public static abstract class ItemPropertyTable implements BaseColumns {

        public static final String TABLE_NAME = "itemproperty";

        public static final String COLUMN_NAME_ITEM_PROPERTY_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_ITEM_PROPERTY_ITEM_ROOT_ID = "item_root_id";
        public static final String COLUMN_NAME_ITEM_PROPERTY_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_ITEM_PROPERTY_TITLE = "title";
        public static final String COLUMN_NAME_ITEM_PROPERTY_VALUE = "value";

    }

    /**
     * Photo rows reuse the full set of locating columns from ActivityTable plus service_key, and
     * add a title, a local_path and the sync column.
     */
    public static abstract class PhotoTable implements BaseColumns {

        public static final String TABLE_NAME = "photo";

        public static final String COLUMN_NAME_PHOTO_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_PHOTO_TASK_ID = "task_id";
        public static final String COLUMN_NAME_PHOTO_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_PHOTO_TASK_SERVICE_SEQUENCE = "service_sequence";
        public static final String COLUMN_NAME_PHOTO_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_PHOTO_ITEM_ROOT_ID = "item_root_id";
        public static final String COLUMN_NAME_PHOTO_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_PHOTO_SERVICE_KEY = "service_key";
        public static final String COLUMN_NAME_PHOTO_TITLE = "title";
        public static final String COLUMN_NAME_PHOTO_LOCAL_PATH = "local_path";
        public static final String COLUMN_NAME_PHOTO_UPDATED_AT = "updated_at";
        public static final String COLUMN_NAME_PHOTO_SYNC = "sync";

    }

    /**
     * Signature rows use the same locating columns as PhotoTable, plus user_name and user_id, the
     * same strings as UserTable.COLUMN_NAME_USER_NAME and COLUMN_NAME_USER_ID.
     */
    public static abstract class SignatureTable implements BaseColumns {

        public static final String TABLE_NAME = "signature";

        public static final String COLUMN_NAME_SIGNATURE_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_SIGNATURE_TASK_ID = "task_id";
        public static final String COLUMN_NAME_SIGNATURE_ACTIVITY_ID = "activity_id";
        public static final String COLUMN_NAME_SIGNATURE_TASK_SERVICE_SEQUENCE = "service_sequence";
        public static final String COLUMN_NAME_SIGNATURE_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_SIGNATURE_ITEM_ROOT_ID = "item_root_id";
        public static final String COLUMN_NAME_SIGNATURE_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_SIGNATURE_SERVICE_KEY = "service_key";
        public static final String COLUMN_NAME_SIGNATURE_LOCAL_PATH = "local_path";
        public static final String COLUMN_NAME_SIGNATURE_UPDATED_AT = "updated_at";
        public static final String COLUMN_NAME_SIGNATURE_SYNC = "sync";
        public static final String COLUMN_NAME_SIGNATURE_USER_NAME = "user_name";
        public static final String COLUMN_NAME_SIGNATURE_USER_ID = "user_id";

    }

    /**
     * Each device log row stores latitude, longitude, battery, network and app_version against a
     * wos_id, with updated_at as a separate column.
     */
    public static abstract class DeviceLogTable implements BaseColumns {

        public static final String TABLE_NAME = "devicelog";

        public static final String COLUMN_NAME_DEVICELOG_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_DEVICELOG_LATITUDE = "latitude";
        public static final String COLUMN_NAME_DEVICELOG_LONGITUDE = "longitude";
        /**
         * type is also a column string in StationTable, TaskTable, ActivityTable and ItemTable, so
         * any join across them needs table qualifiers.
         */
        public static final String COLUMN_NAME_DEVICELOG_TYPE = "type";
        public static final String COLUMN_NAME_DEVICELOG_BATTERY = "battery";
        public static final String COLUMN_NAME_DEVICELOG_NETWORK = "network";
        public static final String COLUMN_NAME_DEVICELOG_APP_VERSION = "app_version";
        public static final String COLUMN_NAME_DEVICELOG_UPDATED_AT = "updated_at";

    }

    /**
     * Only two columns beyond _ID, a wos_id and a photo_key, so a row records a key per wos_id and
     * nothing else about the photo.
     */
    public static abstract class DeletedPhotoKeyTable implements BaseColumns {

        public static final String TABLE_NAME = "deletedphotokey";

        /**
         * The constant prefix here is DELETE rather than the table name, and
         * DeletedTaskServiceTable reuses the same constant name COLUMN_NAME_DELETE_WOS_ID, so each
         * has to be qualified by its holder class when both are used.
         */
        public static final String COLUMN_NAME_DELETE_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_DELETE_PHOTO_KEY = "photo_key";

    }

    /**
     * Rows here identify a service position by wos_id, service_id and service_sequence, the same
     * three strings TaskTable uses to place a service within a wos.
     */
    public static abstract class DeletedTaskServiceTable implements BaseColumns {

        public static final String TABLE_NAME = "deletedtaskservice";

        public static final String COLUMN_NAME_DELETE_WOS_ID = "wos_id";
        public static final String COLUMN_NAME_DELETE_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_DELETE_TASK_SERVICE_SEQUENCE = "service_sequence";

    }
}

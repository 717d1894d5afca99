package com.alnozo.confirm821.dao;

/**
 * Values of Activity.mType. They are compared with equalsIgnoreCase against the "type" text
 * received from the server and stored in the activity table.
 */
public final class ActivityType {

    public static final String TEXT = "1";
    public static final String TEXTAREA = "2";
    public static final String NUMERIC = "3";
    public static final String CHECKBOX = "4";
    public static final String RADIO = "5";
    public static final String SELECT = "6";
    public static final String BARCODE = "7";
    public static final String PHOTO = "8";
    public static final String SIGNATURE = "9";
    public static final String SIGNATURE_EMPLOYEE = "10";
}

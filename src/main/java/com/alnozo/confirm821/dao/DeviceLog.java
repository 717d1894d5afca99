package com.alnozo.confirm821.dao;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A device event (check-in, check-out or position) with the device state at that moment.
 */
public class DeviceLog {

    /** Format of the updated_at text, both in the devicelog table and in the JSON sent. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public long mWosId;
    /** One of the DeviceLogType values. */
    public String mType;
    public double mLatitude;
    public double mLongitude;
    /** Battery level in percent. */
    public int mBattery;
    public String mNetwork;
    public String mAppVersion;
    /** Time of the event; a new log is stamped with its creation time. */
    public Date mUpdated_at = new Date();

    /**
     * Returns mUpdated_at as yyyy-MM-dd'T'HH:mm:ss in the device's time zone, the same form the
     * readers of the devicelog table parse back.
     */
    public String getUpdatedAtString() {
        return new SimpleDateFormat(DATE_FORMAT).format(mUpdated_at);
    }
}

package com.alnozo.confirm821.dao;

/**
 * This device's registration: user, token, filter dates and sync state. Stored as the single row
 * of the station table.
 */
public class Station {

    public String mDeviceToken;
    public int mDeviceTokenStatus;
    public String mUserName;
    public String mInfo;
    public String mType;
    public boolean mSync;
    /** Epoch milliseconds of the last sync. */
    public long mLastSync;
    /** Epoch milliseconds. */
    public long mFilterDateBegin;
    /** Epoch milliseconds. */
    public long mFilterDateEnd;
    public boolean mLoggedOut;
    public String mDomain;
}

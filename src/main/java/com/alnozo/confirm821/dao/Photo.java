package com.alnozo.confirm821.dao;

/**
 * A photo of a work order, item or activity. mServiceKey holds the uploaded key ("KEY://..."),
 * mLocalPath the file on the device; either may be empty but neither is null.
 */
public class Photo {

    public long mWosId;
    public long mItemId;
    public long mItemRootId;
    public long mTaskId;
    public long mServiceId;
    public long mTaskServiceSequence;
    public long mActivityId;
    public String mTitle = "";
    public String mLocalPath = "";
    public String mServiceKey = "";
    /** Epoch milliseconds. */
    public long mUpdatedAt;
    public boolean mSync;
}

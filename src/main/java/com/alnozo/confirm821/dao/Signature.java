package com.alnozo.confirm821.dao;

/**
 * One signature slot of a SIGNATURE or SIGNATURE_EMPLOYEE activity. mServiceKey and mLocalPath
 * may be empty but are never null.
 */
public class Signature {

    public long mWosId;
    public long mItemId;
    public long mItemRootId;
    public long mTaskId;
    public long mServiceId;
    public long mTaskServiceSequence;
    public long mActivityId;
    public long mUserId;
    public String mUserName = "";
    public String mLocalPath = "";
    public String mServiceKey = "";
    /** Epoch milliseconds. */
    public long mUpdatedAt;
    public boolean mSync;
}

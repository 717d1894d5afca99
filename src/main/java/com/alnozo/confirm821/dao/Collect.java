package com.alnozo.confirm821.dao;

/**
 * One collected entry sent to the server: a value, photo or signature key and/or an observation,
 * with the ids that place it in the work order.
 */
public class Collect {

    public long mItemId;
    public long mTaskId;
    public long mActivityId;
    public long mServiceId;
    public long mTaskSequence;
    public long mSignatureUserId;

    public String mValue;
    public String mPhotoKey;
    public String mObs;
    /** Collection time as yyyy-MM-dd'T'HH:mm:ss. */
    public String mCollectAt;
}

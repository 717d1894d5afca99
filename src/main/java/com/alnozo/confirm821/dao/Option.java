package com.alnozo.confirm821.dao;

/**
 * One choice of a CHECKBOX, RADIO or SELECT activity.
 */
public class Option {

    public long mWosId;
    public long mItemId;
    public long mItemRootId;
    public long mTaskId;
    public long mServiceId;
    public long mTaskServiceSequence;
    public long mActivityId;
    public long mId;
    public String mTitle = "";
    public boolean mIsSelected;
}

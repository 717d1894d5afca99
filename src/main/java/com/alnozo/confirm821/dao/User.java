package com.alnozo.confirm821.dao;

/**
 * A user assigned to a work order.
 */
public class User {

    public long mWosId;
    public long mId;
    public String mUsername = "";
    public boolean mLead;
}

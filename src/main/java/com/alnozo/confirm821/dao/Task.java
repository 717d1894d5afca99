package com.alnozo.confirm821.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * A task (checklist) of an item or of a service. Service tasks repeat, one per mServiceSequence.
 */
public class Task {

    public long mWosId;
    public long mId;
    public long mServiceId;
    public long mServiceSequence;
    public long mItemId;
    public long mItemRootId;
    public String mName = "";
    public String mType = "";
    public String mInfo = "";
    public boolean mMandatory;
    public boolean mIsCompleted;

    public List<Activity> mActivities = new ArrayList<Activity>();
}

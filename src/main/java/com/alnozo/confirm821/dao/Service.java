package com.alnozo.confirm821.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * A service of a work order. mTaskId names its task template; mTasks holds one task per
 * collected sequence.
 */
public class Service {

    public long mWosId;
    public long mId;
    public long mTaskId;
    public String mName = "";
    public String mInfo = "";
    public boolean mMandatory;
    public boolean mIsCompleted;

    public List<Task> mTasks = new ArrayList<Task>();
}

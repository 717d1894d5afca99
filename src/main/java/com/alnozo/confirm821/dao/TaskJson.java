package com.alnozo.confirm821.dao;

/**
 * The template JSON of a service task, kept so new sequences can be built later.
 */
public class TaskJson {

    public long mWosId;
    public long mTaskId;
    public String mJson;
}

package com.alnozo.confirm821.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity (a single question or field) of a task. It is keyed by wos, item, item root, task,
 * service, service sequence and its own id, and carries its options, signature slots and photos.
 */
public class Activity {

    public long mWosId;
    public long mItemId;
    public long mItemRootId;
    public long mTaskId;
    public long mServiceId;
    public long mTaskServiceSequence;
    public long mId;

    public String mTitle = "";
    /** One of the ActivityType values. */
    public String mType = "";
    public String mUnit = "";
    public String mDefaultValue = "";
    /** Never null: completion checks call isEmpty() on it. */
    public String mValue = "";
    public boolean mHasObs;
    public String mObs = "";
    public boolean mMandatory;
    public String mInfo = "";
    public int mFillOrder;
    /** Epoch milliseconds of the last change. */
    public long mUpdatedAt;
    public boolean mSync;
    public String mLocalPath = "";
    public String mServiceKey = "";
    public boolean mPhotoGallery;

    public List<Option> mOptions = new ArrayList<Option>();
    public List<Photo> mPhotos = new ArrayList<Photo>();
    public List<Signature> mSignatures = new ArrayList<Signature>();
}

package com.alnozo.confirm821.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * An item (equipment or place) of a work order. mRootId names the direct parent item, 0 at the
 * top level.
 */
public class Item {

    public long mWosId;
    public long mId;
    public long mRootId;
    public int mOrder;
    public String mBrand = "";
    public String mInfo = "";
    public String mModel = "";
    public String mName = "";
    public String mQrCode = "";
    public String mSerialNumber = "";
    public String mType = "";
    public String mUpdatedAt = "";
    public boolean mIsCompleted;
    public String mTag = "";
    public String mCapacity = "";
    public String mWarranty = "";
    public String mLocalPath = "";
    public String mServiceKey = "";

    public List<ItemProperty> mProperties = new ArrayList<ItemProperty>();
    public List<Item> mItens = new ArrayList<Item>();
    public List<Photo> mPhotos = new ArrayList<Photo>();
    public List<Task> mTasks = new ArrayList<Task>();
}

package com.alnozo.confirm821.dao;

/**
 * A title and value pair describing an item.
 */
public class ItemProperty {

    public long mWosId;
    public long mItemId;
    public long mItemRootId;
    public String mTitle = "";
    public String mValue = "";
}

package com.alnozo.confirm821.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the main list together with the summaries of its work orders.
 */
public class ClientGroup {

    public long mId;
    public String mClientName = "";
    public String mClientTradename = "";
    public String mClientAddress = "";
    public String mClientAddressComplement = "";
    public String mClientAddressNumber = "";
    public String mClientDistrict = "";
    public String mClientCity = "";
    public String mClientState = "";

    /** Never null: DBAdapter.createClientGroupList inserts it for every group. */
    public List<WOS> mWOSList = new ArrayList<WOS>();
}

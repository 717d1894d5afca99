package com.alnozo.confirm821.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * A work order (WOS) with its client data, time window, status and, when fully loaded, its users,
 * services, items, main tasks and task templates.
 */
public class WOS {

    public long mId;
    public long mClientGroupId;
    public String mInfo = "";
    public String mObs = "";
    public String mDescription = "";
    public boolean mLead;
    /** One of the WOSStatus values. */
    public String mStatus = "";
    public String mStatusDescription = "";
    public int mPriority;
    public String mUpdated_at = "";
    public String mCheckin_at = "";
    public String mCheckout_at = "";

    /** yyyy-MM-dd'T'HH:mm:ss */
    public String mStartDate = "";
    /** yyyy-MM-dd'T'HH:mm:ss */
    public String mEndDate = "";
    /** Epoch milliseconds of mStartDate, despite the name. */
    public long mStartDateSeconds;
    /** Epoch milliseconds of mEndDate, despite the name. */
    public long mEndDateSeconds;
    /** -1 when no tolerance is set. */
    public long mToleranceBeforeMinutes = -1;
    /** -1 when no tolerance is set. */
    public long mToleranceAfterMinutes = -1;
    /** Epoch milliseconds where the check-in window opens. */
    public long mStartDateToleranceBeforeSeconds;
    /** Epoch milliseconds where the check-in window closes. */
    public long mStartDateToleranceAfterSeconds;

    public long mClientId;
    public String mClientName = "";
    public String mClientTradename = "";
    public String mClientCnpj = "";
    public int mClientHeadquarters;
    public double mClientLatitude;
    public double mClientLongitude;
    public String mClientContactName = "";
    public String mClientPhone1 = "";
    public String mClientPhone2 = "";
    public String mClientEmail = "";
    public String mClientAddress = "";
    public String mClientAddressNumber = "";
    public String mClientAddressComplement = "";
    public String mClientDistrict = "";
    public String mClientCity = "";
    public String mClientState = "";
    public String mClientZipcode = "";
    public String mClientLandmarks = "";
    public String mClientInfo = "";

    public boolean mSync;
    public boolean mSyncing;
    public boolean mError;

    public List<User> mUsers = new ArrayList<User>();
    public List<Service> mServices = new ArrayList<Service>();
    public List<Item> mItens = new ArrayList<Item>();
    public List<Task> mTasks = new ArrayList<Task>();
    public List<TaskJson> mTasksJson = new ArrayList<TaskJson>();

    /**
     * The client's address on one line: street, number, complement, district, city " - " state,
     * zip code. Null or empty parts are left out together with their separator, for example
     * "Rua A, 10, Centro, Recife - PE, 50000-000".
     */
    public String clientFullAddress() {
        StringBuilder sb = new StringBuilder();
        appendPart(sb, ", ", mClientAddress);
        appendPart(sb, ", ", mClientAddressNumber);
        appendPart(sb, ", ", mClientAddressComplement);
        appendPart(sb, ", ", mClientDistrict);
        appendPart(sb, ", ", mClientCity);
        appendPart(sb, " - ", mClientState);
        appendPart(sb, ", ", mClientZipcode);
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, String separator, String part) {
        if (part == null || part.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(separator);
        }
        sb.append(part.trim());
    }
}

package com.alnozo.confirm821.dao;

/**
 * Values of DeviceLog.mType, stored as text in the devicelog table.
 */
public final class DeviceLogType {

    public static final String CHECKIN = "1";
    public static final String CHECKOUT = "2";
    public static final String POSITION = "3";
}

/*
 * Holds the negative integer error codes used in the message package, grouped in hundreds: -100s
 * for login and token errors, -200 for content, -300s for work order and upload errors.
 */
package com.alnozo.confirm821.message;

public final class MessageErrorCode {
    public static int ERR_USERNAME = -100;
    public static int ERR_PASSWORD = -101;
    public static int ERR_INVALID_CONTENT = -200;
    public static int ERR_TOKEN_EXPIRED = -110;
    public static int ERR_TOKEN_INVALID = -111;
    public static int ERR_INVALID_WOS = -300;
    public static int ERR_INVALID_WOS_FOR_USER = -301;
    public static int ERR_INVALID_ITEM = -302;
    public static int ERR_AWS_UPLOAD = -303;
    public static int ERR_WOS_CLOSED = -304;
}

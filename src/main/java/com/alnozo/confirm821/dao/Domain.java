package com.alnozo.confirm821.dao;

/**
 * The server the app talks to, with the client's name and logo.
 */
public class Domain {

    public String mName;
    public String mClientName;
    public String mHost;
    public int mPort;
    /** Key of the logo image, stored in the logo_image_key column. */
    public String mServiceKey;
    public String mLocalPath;
}

/*
 * Holds app-wide constants (numeric request and result codes, location update intervals,
 * preference keys and intent extra keys) along with static helpers. The helpers look up string
 * resources by name, describe the device, check and name the active network, hex-encode an MD5
 * digest and measure great-circle distance. No helper keeps state between calls, and those that
 * read resources or connectivity take the caller's Context.
 */
package com.alnozo.confirm821.utils;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.alnozo.confirm821.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {
    public static final int FAST_CEILING_IN_SECONDS = 150;
    public static final int RC_BARCODE_CAPTURE = 9001;
    public static final int RESULT_OBS = 9002;
    public static final int UPDATE_INTERVAL_IN_SECONDS = 300;
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int RESULT_SIGNATURE_INTENT = 99;


    /**
     * The product is computed in int arithmetic and only then widened to long, so 1000 * 150 =
     * 150000 ms. A seconds value large enough to push the product past Integer.MAX_VALUE would
     * wrap before the widening.
     */
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;
    /**
     * The same int-then-long rule applies here: 1000 * 300 = 300000 ms, which is five minutes.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    public static final String SHARED_PREFERENCES =
            "com.example.android.location.SHARED_PREFERENCES";
    public static final String KEY_UPDATES_REQUESTED =
            "com.example.android.location.KEY_UPDATES_REQUESTED";
    public static final String EMPTY_STRING = "";


    public static final String TAG = "Confirm8";


    /**
     * Each extra key is the package name plus a suffix. Extras are looked up by exact string, so
     * the sending and receiving sides must both use these constants.
     */
    public static final String EXTRA_WOS_ID = "com.alnozo.confirm821.WOS_ID";
    public static final String EXTRA_SERVICE_ID = "com.alnozo.confirm821.SERVICE_ID";
    public static final String EXTRA_SERVICE_KEY = "com.alnozo.confirm821.SERVICE_KEY";
    public static final String EXTRA_ITEM_ID = "com.alnozo.confirm821.ITEM_ID";
    public static final String EXTRA_ITEM_NAME = "com.alnozo.confirm821.ITEM_NAME";
    public static final String EXTRA_ITEM_QR_CODE = "com.alnozo.confirm821.ITEM_QR_CODE";
    public static final String EXTRA_ITEM_ROOT_ID = "com.alnozo.confirm821.ITEM_ROOT_ID";
    public static final String EXTRA_ITEM_ROOT_NAME = "com.alnozo.confirm821.ITEM_ROOT_NAME";
    public static final String EXTRA_TASK_ID = "com.alnozo.confirm821.TASK_ID";
    public static final String EXTRA_TASK_NAME = "com.alnozo.confirm821.TASK_NAME";
    public static final String EXTRA_TASK_SEQUENCE = "com.alnozo.confirm821.TASK_SEQUENCE";
    public static final String EXTRA_ACTIVITY_ID = "com.alnozo.confirm821.ACTIVITY_ID";
    public static final String EXTRA_ACTIVITY_NAME = "com.alnozo.confirm821.ACTIVITY_NAME";
    public static final String EXTRA_TITLE = "com.alnozo.confirm821.TITLE";
    public static final String EXTRA_LOCAL_PATH = "com.alnozo.confirm821.LOCAL_PATH";
    public static final String EXTRA_READONLY_MODE = "com.alnozo.confirm821.READONLYMODE";
    public static final String EXTRA_USER_ID = "com.alnozo.confirm821.USER_ID";
    public static final String EXTRA_USER_NAME = "com.alnozo.confirm821.USER_NAME";
    public static final String EXTRA_IS_SERVICE = "com.alnozo.confirm821.IS_SERVICE";
    public static final String EXTRA_OBS = "com.alnozo.confirm821.OBS";

    /**
     *
     * getStringResourceByName
     *
     * This function will be used to get the localized string associated with the specified string,
     * from the localization files (/values/strings.xml)
     *
     * @param context
     * @param aString
     * @return
     */
    public static String getStringResourceByName(Context context, String aString) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // getIdentifier searches this app's package for a string resource with exactly this name
        // and returns 0 when none exists.
        int resId = res.getIdentifier(aString, "string", packageName);

        // On a miss the key itself comes back. For example, "status_done" with no such resource
        // returns "status_done", so the caller shows the raw key instead of failing.
        if (resId == 0) {
            return aString;
        } else {
            return res.getString(resId);
        }
    }

    /**
     *
     * getAndroidVersion
     *
     * This function will return information about the Android version
     *
     * @return
     */
    public static String getAndroidVersion() {
        String release = android.os.Build.VERSION.RELEASE;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;

        // Produces one line such as "Android SDK: <SDK_INT> (<RELEASE>) | MANUFACTURER: <m> |
        // DEVICE: <d> | MODEL: <m>", with every value read from android.os.Build at call time.
        return "Android SDK: " + sdkVersion + " (" + release + ") | "
        + "MANUFACTURER" + ": " + android.os.Build.MANUFACTURER + " | "
        + "DEVICE" + ": " + android.os.Build.DEVICE + " | "
        + "MODEL" + ": " + android.os.Build.MODEL ;
    }

    /**
     *
     * checkConnection
     *
     * This function will be used to check connectivity and will return true or false whether there
     * is internet connection or not. If specified though, when there is no internet connection
     * then an appropriate message will be shown to the user.
     *
     * @param context
     * @param showMessage
     * @return
     */

    public static boolean checkConnection(Context context, boolean showMessage) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network. A network that is still connecting
        // also counts, so a true result does not mean the link is usable yet.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        else {
            if (showMessage) {
                // Toast needs a thread with a Looper, so callers that pass showMessage as true
                // should be on the main thread.
                Toast.makeText(context, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    /**
     *
     * md5
     *
     * This function will be used to get the MD5 hash of the specified string
     *
     * @param aString
     * @return
     */
    public static String md5(String aString) {
        try {
            // Create MD5 Hash
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so hashes of non-ASCII text depend on
            // that charset. A null argument throws NullPointerException here, and the catch below
            // does not handle it.
            md.update(aString.getBytes());

            byte[] digest = md.digest();

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, so %02x always gives two
                // lowercase digits: byte -1 becomes "ff" and byte 10 becomes "0a". A 16-byte MD5
                // digest therefore yields 32 characters.
                hexString.append(String.format("%02x", digest[i] & 0xff));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when no MD5 provider is available, in which case the caller gets an empty
        // string instead of an exception.
        return "";
    }

    /**
     *
     * getLatLng
     *
     * This function always returns an empty string.
     *
     * @param currentLocation
     * @return
     */
    public static String getLatLng(Context context, Location currentLocation) {

        return "";
    }

    /**
     * Haversine distance in kilometres between two points given in degrees. Example: from (0, 0)
     * to (0, 1), dLon = 0.0087266, a = 7.615e-5, c = 0.0174533 rad and d ≈ 111.19 km.
     */
    public static double getDistance (double lat1, double lon1, double lat2, double lon2)  {
        int R = 6371; // km
        // Each delta is converted to radians and already halved, so sin(dLat) below is the
        // sin(Δφ/2) term of the formula.
        double dLat = (lat2 - lat1) * Math.PI / 180 / 2;
        double dLon = (lon2 - lon1) * Math.PI / 180 / 2;
        double a = Math.sin(dLat) * Math.sin(dLat) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) * Math.sin(dLon) * Math.sin(dLon);
        // c is the central angle between the points in radians, and multiplying it by the radius
        // gives the arc length.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return d;
    }

    /**
     *
     * getNetworkType
     *
     * This function will return the connection type
     *
     * @param context
     * @return
     */
    public static String getNetworkType(Context context) {
        String connectionType = "OFFLINE";

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // With no active network the result stays "OFFLINE". Unlike checkConnection, this does not
        // test the connected state, so an active network that is not connected still reports its
        // type.
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE: connectionType = "MOBILE"; break;
                case ConnectivityManager.TYPE_WIFI: connectionType = "WIFI"; break;
                case ConnectivityManager.TYPE_WIMAX: connectionType = "WIMAX"; break;
                case ConnectivityManager.TYPE_ETHERNET: connectionType = "ETHERNET"; break;
                case ConnectivityManager.TYPE_BLUETOOTH: connectionType = "BLUETOOTH"; break;
                // Any network type other than the five listed above maps to "UNKNOWN".
                default: connectionType = "UNKNOWN"; break;
            }
        }

        return connectionType;
    }

}

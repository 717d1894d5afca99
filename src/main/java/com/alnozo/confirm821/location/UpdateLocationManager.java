/*
 * Tracks the device position through the Google Play services fused location provider and reports
 * each new fix to the backend as a position device log. A single shared instance comes from
 * getInstance or initInstance. buildGoogleApiClient creates the client and the location request;
 * once the client connects, onConnected seeds the last known location and subscribes this object
 * to updates. Each onLocationChanged stores the fix in the static mCurrentLocation and builds a
 * log with battery and network data. That log is posted through positionTask when the device is
 * online or saved locally when it is not, and positionTask then drains the saved position logs,
 * deleting each one the server accepts.
 */
package com.alnozo.confirm821.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.message.MessageErrorCode;
import com.alnozo.confirm821.message.MessageSerialize;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateLocationManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";

    /**
     * Static so other code can read the latest fix without an instance; it is also copied from
     * TrackerService when an instance is created.
     */
    public static Location mCurrentLocation;
    LocationRequest mLocationRequest;
    protected String mLastUpdateTime;
    protected Boolean mRequestingLocationUpdates;
    String mToken;
    Context _context;
    protected GoogleApiClient mGoogleApiClient;

    private static UpdateLocationManager instance;

    /**
     * The constructor copies TrackerService's location only when that service exists and already
     * has a fix; otherwise mCurrentLocation keeps whatever value it had.
     */
    private UpdateLocationManager(Context context) {
        this._context = context;
        if (TrackerService.service != null) {
            if (TrackerService.mCurrentLocation != null) {
                mCurrentLocation = TrackerService.mCurrentLocation;
            }
        }
    }

    public static UpdateLocationManager getInstance(Context context) {
        // A new instance replaces the old one whenever no location is known yet, not just on first
        // use. Until a fix arrives, each call therefore returns a fresh object holding the given
        // context and no client.
        if (instance == null || mCurrentLocation == null) {
            instance = new UpdateLocationManager(context);
        }
        return instance;
    }

    /**
     * Unlike getInstance, this creates an instance only on first use and keeps an existing one
     * even when no location is known.
     */
    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new UpdateLocationManager(context);
        }
    }


    /**
     * Builds a GoogleApiClient that requests the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i("Confirm8", "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(_context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The request is built here so that mLocationRequest exists before onConnected passes it
        // to requestLocationUpdates.
        createLocationRequest();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(Utils.UPDATE_INTERVAL_IN_MILLISECONDS); //desired

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(Utils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);

        // High accuracy priority
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("Confirm8", "Connected to GoogleApiClient");

        // If no location is known yet, take the last known one before
        // starting location updates.
        if (mCurrentLocation == null) {
            // When neither fine nor coarse location permission is granted, the method returns
            // before subscribing, so no updates are requested on this connection.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        }
        // Updates are requested on every connection, including when a location was already known
        // and the last-location lookup was skipped.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the reference doc for ConnectionResult to see what error codes might
        // be returned in onConnectionFailed.
        Log.i("Confirm8", "Connection Failed -------->>>>>>>>>>>>");
        // The client is simply asked to connect again; the error code carried by the result is not
        // examined.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        Log.i("Confirm8", "Connection suspended");

        // Reconnection is requested straight away whatever the cause value is.
        mGoogleApiClient.connect();
    }


    /**
     * Callback that fires when the location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        Log.d("Confirm8", "Updated Location: " +
                Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude()));
        // The device token of the stored station decides whether anything is reported; with no
        // station or no token, the fix is only kept in memory.
        Station station = DBManager.getInstance().getTasksDbAdapter(_context).getStation();
        mToken = null;
        if (station != null) {
            mToken = station.mDeviceToken;
        }

        if(mToken != null) {
            // Only a token already marked invalid stops reporting; other statuses, such as
            // expired, still let logs be built and sent.
            if (station.mDeviceTokenStatus != MessageErrorCode.ERR_TOKEN_INVALID) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for the sticky battery broadcast returns the last
                // battery intent without subscribing to anything.
                Intent batteryStatus = _context.registerReceiver(null, ifilter);

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Example: level 45 with scale 100 gives 0.45, which becomes a stored battery
                // value of 45 after multiplying by 100 and rounding.
                float batteryPct = level / (float) scale;

                DeviceLog deviceLog = new DeviceLog();

                deviceLog.mWosId = 0;
                deviceLog.mType = DeviceLogType.POSITION;
                deviceLog.mLatitude = mCurrentLocation.getLatitude();
                deviceLog.mLongitude = mCurrentLocation.getLongitude();
                deviceLog.mBattery = Math.round(batteryPct * 100);
                deviceLog.mNetwork = Utils.getNetworkType(_context);
                deviceLog.mAppVersion = "2.0.1";

                // When online, the log is posted directly. When offline, it is stored and later
                // sent by the draining loop of a following positionTask.
                if (Utils.checkConnection(_context, false)) {
                    new positionTask(deviceLog).execute("https://" +
                                    DBManager.getInstance().getTasksDbAdapter(_context).getDomain().mHost +
                                    ":" + DBManager.getInstance().getTasksDbAdapter(_context).getDomain().mPort +
                                    "/c8/v1/devicelog"
                    );
                } else {
                    DBManager.getInstance().getTasksDbAdapter(_context).createDeviceLog(deviceLog);
                }
            }
        }
    }

    /**
     * Asks for fine location only when neither fine nor coarse location is granted. If the system
     * says a rationale should be shown, the request waits until the user taps the snackbar action.
     * Both paths use request code 1, which is what the activity's permission result handler
     * receives.
     */
    public void requestLocationPermission(final Activity thisActivity, View layout) {
        final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION };

        // The Location permission has not been granted
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
         && android.support.v4.app.ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                Snackbar.make(layout, R.string.permission_location_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                android.support.v4.app.ActivityCompat.requestPermissions(thisActivity, permissions, 1);
                            }
                        })
                        .show();
            } else {

                // Location permission has not been granted yet. Request it directly.
                android.support.v4.app.ActivityCompat.requestPermissions(thisActivity, permissions,
                        1);
            }
        }
    }

    /**
     * Runs the network work off the main thread: the log given to the constructor is posted first,
     * then every stored position log is sent in turn.
     */
    private class positionTask extends AsyncTask<String, Void, String> {
        private DeviceLog _deviceLog;

        positionTask(DeviceLog deviceLog) {
            _deviceLog = deviceLog;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Get JSON string from server...
            HTTPHelper httpHelper = new HTTPHelper(_context, params[0]);
            String result = null;
            Cursor cursor = null;

            try {
                MessageSerialize messageSerialize = new MessageSerialize(_context);

                // The response to this first post is not checked. If stored logs exist, result is
                // overwritten by their posts, so this response reaches onPostExecute only when
                // there are none.
                result = httpHelper.makePostRequest(messageSerialize.deviceLogToJson(_deviceLog));
                cursor = DBManager.getInstance().getTasksDbAdapter(_context).fetchAllDeviceLogByType(DeviceLogType.POSITION);

                if(cursor != null && cursor.getCount() > 0) {
                    //iterate the cursor, sending each position message to the backend
                    cursor.moveToFirst();
                    do {
                        int _deviceLogId = cursor.getInt(cursor.getColumnIndex("_id"));

                        DeviceLog deviceLog = new DeviceLog();

                        deviceLog.mWosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                        deviceLog.mType = cursor.getString(cursor.getColumnIndex("type"));
                        deviceLog.mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        deviceLog.mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        deviceLog.mBattery = cursor.getInt(cursor.getColumnIndex("battery"));
                        deviceLog.mNetwork = cursor.getString(cursor.getColumnIndex("network"));
                        deviceLog.mAppVersion = cursor.getString(cursor.getColumnIndex("app_version"));

                        // Stored timestamps must match this pattern; a row whose updated_at fails
                        // to parse is still sent, just without an update time being set.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            deviceLog.mUpdated_at = format.parse(cursor.getString(cursor.getColumnIndex("updated_at")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        result = httpHelper.makePostRequest(messageSerialize.deviceLogToJson(deviceLog));

                        if (result != null) {
                            JSONObject jsonResponse = new JSONObject(result);

                            // Either token error updates the station's token status and stops the
                            // loop, leaving the current and later rows stored for a later attempt.
                            // After an invalid token, onLocationChanged stops reporting
                            // altogether.
                            if (jsonResponse.has("token_error")) {
                                if (jsonResponse.getJSONObject("token_error").getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                    DBManager.getInstance().getTasksDbAdapter(_context).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                    return result;
                                }

                                if (jsonResponse.getJSONObject("token_error").getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                    DBManager.getInstance().getTasksDbAdapter(_context).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                    return result;
                                }
                            }

                            //Deleting data
                            DBManager.getInstance().getTasksDbAdapter(_context).deleteDeviceLogById(_deviceLogId);
                        } else {
                            // A null response stops draining at this row and keeps it and all
                            // later rows stored.
                            return result;
                        }
                    } //advance the cursor to the next record
                    while (cursor.moveToNext());
                }
            } catch (JSONException e) {
                // A response that is not valid JSON also ends the loop; the finally block still
                // closes the cursor.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is only logged; nothing else happens on the main thread.
            if (result != null) {
                Log.d("Confirm8", result);
            }
        }
    }
}

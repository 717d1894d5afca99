package com.alnozo.confirm821.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.message.MessageSerialize;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerService extends Service
{
    public static TrackerService service;
    public static Location mCurrentLocation;

    public static boolean isRunning() {
        return service != null;
    }

    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;
    private AsyncTask httpPoster;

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
            HTTPHelper httpHelper = new HTTPHelper(getApplicationContext(), params[0]);
            String result = null;

            try {
                Log.d("Confirm8", "Location UPDATE");

                MessageSerialize messageSerialize = new MessageSerialize(getApplicationContext());
                String jsonObj = (messageSerialize.deviceLogToJson(_deviceLog));

                result = httpHelper.makePostRequest(jsonObj);
                Log.i("Confirm8", "Result ==> " + result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Log.d("Confirm8", result);
            }
        }
    }

    private class LocationListener implements android.location.LocationListener
    {
        Location mLastLocation;

        public LocationListener(String provider)
        {
            Log.e("Confirm8", "LocationListener " + provider);
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Log.e("Confirm8", "onLocationChanged: " + location);
            mLastLocation.set(location);
            mCurrentLocation = location;
            Log.d("Confirm8", "Updated Location: " +
                    Double.toString(location.getLatitude()) + "," +
                    Double.toString(location.getLongitude()));
            String token = null;
            Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
            if (station != null) {
                token = station.mDeviceToken;
            }
            Log.d("Confirm8", "Token : " + (token != null ? "present" : "null"));

            if(token != null) {

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                float batteryPct = level / (float)scale;


                DeviceLog deviceLog = new DeviceLog();

                deviceLog.mWosId = 0;
                deviceLog.mType = DeviceLogType.POSITION;
                deviceLog.mLatitude = location.getLatitude();
                deviceLog.mLongitude = location.getLongitude();
                deviceLog.mBattery = Math.round(batteryPct * 100);
                deviceLog.mNetwork = Utils.getNetworkType(getApplicationContext());
                deviceLog.mAppVersion = "2.0.1";

                if (Utils.checkConnection(getApplicationContext(), false)) {
                    if (httpPoster == null || httpPoster.getStatus() == AsyncTask.Status.FINISHED) {
                        httpPoster = new positionTask(deviceLog).execute("http://" +
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost +
                                        ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort +
                                        "/c8/v1/devicelog"
                        );
                    }
                } else {
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).createDeviceLog(deviceLog);
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e("Confirm8", "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e("Confirm8", "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.e("Confirm8", "onStatusChanged: " + provider);
        }
    }

    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    private LocationManager mLocationManager = null;

    private void initializeLocationManager() {
        Log.e("Confirm8", "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.e("Confirm8", "onCreate");
        service = this;
        initializeLocationManager();
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.i("Confirm8", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("Confirm8", "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i("Confirm8", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("Confirm8", "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy()
    {
        Log.e("Confirm8", "onDestroy");
        super.onDestroy();
        service = null;
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("Confirm8", "fail to remove location listners, ignore", ex);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.e("Confirm8", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
}

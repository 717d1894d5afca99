/*
 * Runs a started background service that listens to both network and GPS location updates, each
 * through its own listener. Every fix is handed to UpdateLocationManager and also stored in the
 * static mCurrentLocation for other code to read. The static service field is set in onCreate and
 * cleared in onDestroy, so isRunning tells whether an instance currently exists. onDestroy
 * unregisters both listeners, and START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package com.alnozo.confirm821.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public final class TrackerService extends Service
{
    /**
     * Set in onCreate and cleared in onDestroy; isRunning reads only this field.
     */
    public static TrackerService service;
    /**
     * Null until the first fix; afterwards the latest fix from whichever provider reported last.
     */
    public static Location mCurrentLocation;

    public static boolean isRunning() {
        return service != null;
    }

    /**
     * Minimum time between updates, in milliseconds.
     */
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Minimum distance between updates, in metres.
     */
    private static final float LOCATION_DISTANCE = 10f;

    private class LocationListener implements android.location.LocationListener
    {
        /**
         * Each listener keeps its own copy of its provider's last fix.
         */
        Location mLastLocation;

        public LocationListener(String provider)
        {
            Log.e("Confirm8", "LocationListener " + provider);
            // Starts as an empty Location tagged with the provider name.
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Log.e("Confirm8", "onLocationChanged: " + location);
            // set copies the fix's fields into this listener's own Location object.
            mLastLocation.set(location);
            mCurrentLocation = location;
            Log.d("Confirm8", "Updated Location: " +
                    Double.toString(location.getLatitude()) + "," +
                    Double.toString(location.getLongitude()));
            // The manager posts the position, or queues it offline, and sends the queued ones
            UpdateLocationManager.getInstance(getApplicationContext()).onLocationChanged(location);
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

    /**
     * Index 0 is GPS and index 1 is network; onCreate registers each by that index.
     */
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
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.e("Confirm8", "onCreate");
        service = this;
        initializeLocationManager();
        // Each provider is requested in its own try, so a missing permission or an absent provider
        // stops only that one and the other is still registered.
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
            // Each removal has its own try, so a failure on one listener does not skip the other.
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
        // START_STICKY asks the system to restart the service after killing it, with a null
        // intent.
        return START_STICKY;
    }
}

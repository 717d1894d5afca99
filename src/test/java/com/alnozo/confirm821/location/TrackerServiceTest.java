package com.alnozo.confirm821.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.alnozo.confirm821.TestSupport;
import com.alnozo.confirm821.activity.WOSListActivity;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.db.DBManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import com.alnozo.confirm821.AppTestRunner;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import backend.BackendStandIn;

@RunWith(AppTestRunner.class)
public class TrackerServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the list is synced, so everything started from the list
        // screen already has location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestSupport.syncedList();
        // the list screen started the tracking service: the system creates it
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is built from the captured
        // intent and given create plus one start command (flags 0, start id 1).
        Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
    }

    private void moveTo(double latitude, double longitude) {
        // Advancing the clock 5 s first gives each fix a later wall time and elapsed realtime than
        // the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * deviceLogs returns copies of every log received, so each call counts a fresh snapshot of the
     * position logs.
     */
    private int positionsAtTheBackend() {
        int count = 0;
        for (JSONObject log : BackendStandIn.deviceLogs()) {
            if (DeviceLogType.POSITION.equals(log.optString("type"))) {
                count++;
            }
        }
        return count;
    }

    private int queuedPositions() {
        // The cursor is closed before returning, so repeated polling in waitFor leaves no cursor
        // open.
        android.database.Cursor queued = DBManager.getInstance().getTasksDbAdapter(app).fetchAllDeviceLogByType(DeviceLogType.POSITION);
        int count = queued.getCount();
        queued.close();
        return count;
    }

    @Test
    public void positionsArePostedOnlineAndQueuedOfflineUntilTheNextUpdate() throws Exception {
        moveTo(-23.5610, -46.6560);
        TestSupport.waitFor(() -> positionsAtTheBackend() == 1);
        assertEquals(-23.5610, UpdateLocationManager.getInstance(app).mCurrentLocation.getLatitude(), 1e-9);

        NetworkInfo network = TestSupport.offline();
        moveTo(-23.5620, -46.6570);
        TestSupport.waitFor(() -> queuedPositions() == 1);
        // Still 1 here, so the offline fix went only to the local queue.
        assertEquals(1, positionsAtTheBackend());

        TestSupport.online(network);
        moveTo(-23.5630, -46.6580);
        // 3 means the first fix, the queued one and this new one all reached the backend.
        TestSupport.waitFor(() -> positionsAtTheBackend() == 3);
        assertEquals(0, queuedPositions());
        assertEquals(-23.5630, UpdateLocationManager.getInstance(app).mCurrentLocation.getLatitude(), 1e-9);

        // A queued position that the backend refuses for an expired token stays queued.
        TestSupport.offline();
        moveTo(-23.5640, -46.6590);
        TestSupport.waitFor(() -> queuedPositions() == 1);
        BackendStandIn.expireTokens();
        TestSupport.online(network);
        moveTo(-23.5650, -46.6600);
        TestSupport.waitFor(() -> UpdateLocationManager.getInstance(app).mCurrentLocation.getLatitude() == -23.5650);
        // Pending tasks run to the end before the queue is counted, so the refused upload has
        // finished.
        TestSupport.drainTasks();
        assertEquals(1, queuedPositions());
    }
}

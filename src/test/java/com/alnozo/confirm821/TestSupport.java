package com.alnozo.confirm821;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.alnozo.confirm821.activity.LoginActivity;
import com.alnozo.confirm821.activity.WOSListActivity;

import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.location.TrackerService;
import com.alnozo.confirm821.location.UpdateLocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/**
 * Starts the backend stand-in fresh and forgets the app's process-wide state between tests.
 */
public final class TestSupport {

    public static void freshStart() throws Exception {
        // an earlier test's background tasks, and the results they posted, must not reach its database after the reset
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        BackendStandIn.start();
        BackendStandIn.reset();
        clear(DBManager.class, "instance");
        clear(UpdateLocationManager.class, "instance");
        clear(UpdateLocationManager.class, "mCurrentLocation");
        clear(TrackerService.class, "service");
        clear(TrackerService.class, "mCurrentLocation");
        // receivers registered by an earlier test's screens
        clear(LocalBroadcastManager.class, "mInstance");
        // FileProvider keeps the roots of the first test's files dir; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the device's battery, which the device logs report
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Logs in through the login screen as the technician of the stand-in's data. */
    public static void signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.domain)).setText("alnozo");
        ((EditText) login.findViewById(R.id.user)).setText("tecnico");
        ((EditText) login.findViewById(R.id.password)).setText("senha123");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(login::isFinishing);
    }

    /** Opens the work-order list after signing in, and waits for its first sync to end. */
    public static WOSListActivity syncedList() throws Exception {
        signIn();
        WOSListActivity list = Robolectric.buildActivity(WOSListActivity.class).setup().get();
        waitFor(() -> list.findViewById(R.id.wosListHeaderTextView).getVisibility() == View.VISIBLE);
        drainTasks();
        return list;
    }

    /** Takes the device off the network and returns the network that online() gives back. */
    public static NetworkInfo offline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return network;
    }

    public static void online(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Waits until the tasks queued on AsyncTask's serial executor so far have run, and their results are posted. */
    public static void drainTasks() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /** Runs the main looper until the condition holds, while the background tasks do their work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

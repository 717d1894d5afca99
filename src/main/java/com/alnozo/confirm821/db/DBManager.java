package com.alnozo.confirm821.db;

import android.content.Context;

/**
 * Process-wide holder of the single DBAdapter. The adapter is created with the application
 * context on the first request and opened once; every later call returns the same open adapter.
 */
public final class DBManager {

    private static DBManager instance;

    private DBAdapter mTasksDbAdapter;

    private DBManager() {
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }

    /**
     * Returns the opened adapter, creating and opening it on the first call. The application
     * context is used so no Activity is kept alive by the adapter.
     */
    public synchronized DBAdapter getTasksDbAdapter(Context context) {
        if (mTasksDbAdapter == null) {
            DBAdapter dbAdapter = new DBAdapter(context.getApplicationContext());
            dbAdapter.open();
            mTasksDbAdapter = dbAdapter;
        }
        return mTasksDbAdapter;
    }
}

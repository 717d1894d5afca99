/*
 * Shows the station's work orders, grouped by client in an expandable list, and opens their
 * details from a tap or from a scanned code. It also runs the two-way sync with the server. Sync
 * is a chain of AsyncTasks, and each stage starts the next from its onPostExecute only on success:
 * pending check-ins, removals of deleted photos and services, photo and signature uploads,
 * check-outs and collected data go up, then the work orders in the filter range come down. The
 * shared _dialog spinner opens at the first stage and is closed by whichever stage ends the chain.
 * A token error at any stage is saved on the station and answered with a sign-in dialog whose
 * success restarts the chain.
 */
package com.alnozo.confirm821.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.adapter.ClientGroupAdapter;
import com.alnozo.confirm821.barcode.BarcodeCaptureActivity;
import com.alnozo.confirm821.dao.ClientGroup;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.dao.WOSStatus;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.fragment.FilterDatePickerFragment;
import com.alnozo.confirm821.location.TrackerService;
import com.alnozo.confirm821.location.UpdateLocationManager;
import com.alnozo.confirm821.message.MessageErrorCode;
import com.alnozo.confirm821.message.MessageParser;
import com.alnozo.confirm821.message.MessageSerialize;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.PhotoUtils;
import com.alnozo.confirm821.utils.Utils;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WOSListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Expandable list whose ClientGroupAdapter is created by loadWOS or SyncWOSList; onResume and
     * the per-order sync tasks only hand it fresh cursors, so they rely on one of those two having
     * run first.
     */
    private ExpandableListView _wosListView;
    /**
     * Labels that show the station's filter range as dd/MM/yyyy; they are filled in onCreate and
     * refreshed when the filter-date broadcast arrives.
     */
    private TextView _filterDateBegin, _filterDateEnd;
    /**
     * Matches of the latest scanned code. BarcodeTask writes it on a background thread, and its
     * onPostExecute and the choice dialog read it on the UI thread, where each dialog index maps
     * to the same index here.
     */
    List<WOS> _wosList;
    /**
     * Raw JSON of the detail request for all current work orders. SyncWOSList writes it, and
     * SyncWOSListTask and SyncALLWOSListTask parse one order at a time from it; if that request
     * fails, the previous value stays.
     */
    private String _jsonWosList;
    /**
     * Device token copied from the station row in onCreate, or null when there is no station.
     */
    public String mToken;
    /**
     * One spinner shared by every stage of a sync chain. CheckinTask.onPreExecute shows it; it is
     * dismissed by the stage that fails, by SyncCollect before a logout, or by SyncWOSList when
     * the download ends.
     */
    private ProgressDialog _dialog;
    /**
     * Set to true whenever a sync chain is started and set back to false only in
     * SyncWOSList.onPostExecute.
     */
    private boolean _isSyncronizing = false;
    /**
     * Starts as true; while it is true, the refresh and filter actions skip the check for orders
     * that are still syncing.
     */
    private boolean _isInit = true;

    /**
     * Fills the list from the local database only, with no network call, and must run on the UI
     * thread after _wosListView has been assigned in onCreate.
     */
    public void loadWOS() {
        // The client-group cursor is handed to the adapter and stays open with it; only cursorWOS,
        // which is used just for counting, is closed here.
        Cursor cursor = DBManager.getInstance().getTasksDbAdapter(this).fetchAllClientGroups();
        Cursor cursorWOS = DBManager.getInstance().getTasksDbAdapter(this).fetchAllWOS();
        _wosListView.setAdapter(new ClientGroupAdapter(cursor, this));

        TextView wosListHeaderPrefix = (TextView) findViewById(R.id.wosListHeaderPrefixTextView);
        TextView wosListHeader = (TextView) findViewById(R.id.wosListHeaderTextView);
        TextView wosListHeaderSufix = (TextView) findViewById(R.id.wosListHeaderSufixTextView);

        wosListHeaderPrefix.setText("Você possui ");
        wosListHeader.setText(cursorWOS.getCount() + "");
        wosListHeader.setVisibility(View.VISIBLE);

        // The plural wording needs a count above one, so 0 and 1 both read as singular; for
        // example, 3 gives "Você possui 3 ordens de serviço".
        wosListHeaderSufix.setText(cursorWOS.getCount() > 1 ? " ordens de serviço" : " ordem de serviço");
        cursorWOS.close();
    }

    // Barcode reading -- start
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the code-capture request is handled here; results for any other request code are
        // ignored.
        if (requestCode == Utils.RC_BARCODE_CAPTURE) {
            // Any result other than SUCCESS, a cancelled capture included, ends in the error toast
            // and no lookup.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The capture screen returns the code as a Barcode parcelable under the key
                    // "Barcode", and only its displayValue is used.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    BarcodeTask task = new BarcodeTask(barcode.displayValue);
                    // Running on THREAD_POOL_EXECUTOR keeps the lookup from waiting behind sync
                    // tasks, which are started with execute() and so share the serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    Log.d("FieldApp", "Barcode read: " + barcode.displayValue);
                } else {
                    Log.d("FieldApp", "No barcode captured, intent data is null");
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.barcode_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up the scanned value among the locally stored work orders on a background thread, then
     * lets the user pick one of the matches and opens its details. A spinner blocks the screen for
     * the whole lookup.
     */
    private class BarcodeTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pDialog;
        private String _barCode;

        public BarcodeTask(String barCode) {
            _barCode = barCode;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // This writes the activity's shared list from the background thread; the UI-thread
            // code below reads it only after doInBackground has returned.
            _wosList = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getWOSListByQrCode(_barCode);
            // An empty result returns false, and onPostExecute then shows the "not found" toast
            // instead of a dialog.
            if (_wosList.size() > 0) {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // pDialog is created in onPreExecute, which AsyncTask runs before doInBackground, so
            // it is set by the time this runs.
            pDialog.dismiss();

            if (success) {

                List<String> osList = new ArrayList<String>();
                for (int i = 0 ; i < _wosList.size() ; i++) {
                    WOS wos = _wosList.get(i);

                    // The start date is stored as local ISO text without a zone, which is the form
                    // isoFormat below expects.
                    String date = wos.mStartDate;

                    // New formatters are made for each row. The time 14:30:05 in the stored text
                    // comes out as 14:30, after the day/month/year part, because the seconds are
                    // dropped.
                    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                    try {
                        Date startDate = isoFormat.parse(date);
                        String dateInBR = dateFormat.format(startDate);

                        // Each label has the form "#<id> - <date>"; for example, order 42 reads
                        // "#42 - " followed by the reformatted start.
                        osList.add("#" + wos.mId + " - " + dateInBR);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // keep the row, so that each dialog item stays at its work order's position in _wosList
                        osList.add("#" + wos.mId + " - " + date);
                    }
                }

                // The array keeps the order of _wosList, which is what lets the click index select
                // the right order.
                final String[] osItems = osList.toArray(new String[osList.size()]);

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(WOSListActivity.this);
                // Tapping an item is the only action the dialog offers; dismissing it opens
                // nothing.
                builder.setTitle("Escolha a OS")
                        .setItems(osItems, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item

                                WOS wos = _wosList.get(which);

                                // Opens the details for the chosen order, with its first item
                                // passed as the scanned item. This requires wos.mItens to hold at
                                // least one entry, and ITEM_QR_CODE set to true marks the entry as
                                // coming from a scan.
                                Intent intent = new Intent(getApplicationContext(), WOSDetailActivity.class);
                                intent.putExtra("com.alnozo.confirm821.WOS_ID", wos.mId);
                                intent.putExtra("com.alnozo.confirm821.ITEM_QR_CODE", true);
                                intent.putExtra("com.alnozo.confirm821.ITEM_ID", wos.mItens.get(0).mId);
                                intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", wos.mItens.get(0).mRootId);
                                intent.putExtra("com.alnozo.confirm821.ITEM_NAME", wos.mItens.get(0).mName);
                                WOSListActivity.this.startActivity(intent);
                            }
                        });
                builder.create().show();
            } else {
                // Reached when no stored work order matches the scanned value.
                Toast.makeText(getApplicationContext(), "Código não encontrado", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(WOSListActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Procurando item");
            // The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }
    // Barcode reading -- end

    @Override
    public void onBackPressed() {
        // Back closes the open navigation drawer first, and only a press with the drawer closed
        // gets the default back handling.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wos);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        LinearLayout main_content = (LinearLayout) findViewById(R.id.main_content);
        // Asks for location permission, with main_content as the view the manager is given for any
        // prompt it shows.
        UpdateLocationManager manager = UpdateLocationManager.getInstance(getApplicationContext());
        manager.requestLocationPermission(WOSListActivity.this,main_content);
        // The tracker is started only when it is not already running, so reopening this screen
        // does not send it a second start.
        if(!TrackerService.isRunning()) {
            startService(new Intent(WOSListActivity.this, TrackerService.class));
        }
        // The sync spinner is built once here and reused by every chain that starts later.
        _dialog = new ProgressDialog(this);
        _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _dialog.setMessage("Sincronizando...");
        _dialog.setCancelable(false);

        // The floating button opens ItemActivity with no extras.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ItemActivity.class);
                WOSListActivity.this.startActivity(intent);
            }
        });


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // The station row supplies the user name, the filter range, the token and the sync flag
        // used further down in this method.
        Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem user = navigationView.getMenu().findItem(R.id.nav_user);
        user.setTitle(station.mUserName);
        navigationView.setNavigationItemSelectedListener(this);
        // The title is the domain's client name, and the subtitle is the app name.
        setTitle(DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mClientName);
        getSupportActionBar().setSubtitle(getString(R.string.app_name));

        _wosListView = (ExpandableListView) findViewById(R.id.wosListView);
        _wosListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The adapter returns a Cursor for the child, and moveToPosition selects this
                // child's row within it before wos_id is read.
                Cursor cursor = (Cursor)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(childPosition);
                    long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                    // An order that is still syncing cannot be opened; the user only gets a wait
                    // message.
                    if (DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getWosIdIsSyncing(wosId) ) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                        builder.setTitle("Atenção");
                        builder.setMessage("Aguarde o termino da sincronização.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }else if ( !DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getWOSErrorStatusById(wosId) ) {
                        Intent intent = new Intent(getApplicationContext(), WOSDetailActivity.class);
                        intent.putExtra("com.alnozo.confirm821.WOS_ID", wosId);
                        WOSListActivity.this.startActivity(intent);
                    } else {
                        // An order whose last sync failed stays closed until a new sync clears its
                        // error.
                        AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                        builder.setTitle("Atenção");
                        builder.setMessage("Houve um problema na sincronização desta OS. Por favor, sincronize novamente.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }

                // Returning true marks the click as handled even when the cursor was null or
                // empty.
                return true;
            }
        });

        // The filter bounds are stored as epoch milliseconds and shown as day/month/year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        _filterDateBegin = (TextView) findViewById(R.id.wosListHeaderFilterDateBeginTextView);
        _filterDateEnd = (TextView) findViewById(R.id.wosListHeaderFilterDateEndTextView);
        _filterDateBegin.setText(dateFormat.format(new Date(station.mFilterDateBegin)));
        _filterDateEnd.setText(dateFormat.format(new Date(station.mFilterDateEnd)));

        mToken = station != null ? station.mDeviceToken : null;

        // mSync is true once SyncWOSList has finished a full download through
        // updateStationSync(true).
        boolean isSyncronized = station != null ? station.mSync : false;

        // A synced station shows its local data at once. An unsynced one starts the full chain
        // when a connection is available; without one, the list stays empty.
        if (isSyncronized) {
            loadWOS();
            _isInit = true;
        }else{
            if (Utils.checkConnection(getApplicationContext(), true)) {
                _isSyncronizing = true;
                // false means a normal sync, so the chain ends by downloading the list rather than
                // logging out.
                new CheckinTask(false).execute();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wo, menu);
        // Returning true makes the inflated menu show in the action bar.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home does nothing except close the drawer at the end of the method.
        if (id == R.id.nav_home) {

        } else if (id == R.id.nav_user) {
            // Returning false here skips the drawer close below and leaves the item unselected in
            // the navigation view.
            return false;
        } else if (id == R.id.nav_help) {
            // Help opens a fixed web address in whatever app handles ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.vendor-site.example"));
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            // An online logout stops the tracker first, then runs the whole upload chain with
            // isLogout true; the final stage calls SyncLogout.
            if (Utils.checkConnection(getApplicationContext(), false)) {
                stopService(new Intent(this, TrackerService.class));
                _isSyncronizing = true;
                new CheckinTask(true).execute();
            } else {
                // An offline logout asks for confirmation. Yes stops the tracker and calls the
                // logout endpoint straight away, without any upload stage; No does nothing.
                String logoutMsg = getString(R.string.logout_msg);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_network_connection_toast);
                builder.setMessage(logoutMsg);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        stopService(new Intent(WOSListActivity.this, TrackerService.class));
                        SyncLogout sync = new SyncLogout();
                        // The logout address is built from the domain's host and port, as every
                        // endpoint in this screen is.
                        sync.execute(new String[]{
                                "https://" + DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this.getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this.getApplicationContext()).getDomain().mPort + "/c8/v1/logout"});
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.create().show();
            }

        }

        // Every branch except the user item ends by closing the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh reruns the full sync chain when a connection is available.
        if (id == R.id.action_refresh) {
            if (Utils.checkConnection(getApplicationContext(), true)) {
                // The wait message appears only when at least one order is syncing and _isInit is
                // false; otherwise the chain starts.
                if (DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getCountWosIsSyncing(true) > 0 && !_isInit) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Atenção");
                    builder.setMessage("Aguarde o termino da sincronização.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                    // This clears _isInit once the wait message has been shown.
                    _isInit = false;
                } else {

                    _isSyncronizing = true;
                    new CheckinTask(false).execute();
                }
            }
            return true;
        } else if (id == R.id.action_filter) {
            // Filter opens the date picker under the same connection and syncing guard that
            // refresh uses.
            if (Utils.checkConnection(getApplicationContext(), true)) {
                if (DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getCountWosIsSyncing(true) > 0 && !_isInit) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Atenção");
                    builder.setMessage("Aguarde o termino da sincronização.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                    _isInit = false;
                } else {
                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();

                    DialogFragment filterDatePickerFragment = new FilterDatePickerFragment();
                    Bundle filterBundle = new Bundle();
                    // The picker gets the current begin date in milliseconds, the marker "begin"
                    // and a title; no sync starts from here.
                    filterBundle.putLong("current_date", station.mFilterDateBegin);
                    filterBundle.putString("date_type", "begin");
                    filterBundle.putString("dialog_title", "Data Inicio do filtro");

                    filterDatePickerFragment.setArguments(filterBundle);
                    filterDatePickerFragment.show(getSupportFragmentManager(),"datePicker");
                }
            }
        }

        // Refresh returns true itself, while the filter branch and any other item fall through to
        // the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The receiver is registered in onResume and removed here, so filter-change broadcasts
        // reach this screen only while it is resumed.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    /**
     * Handles local broadcasts with the action refreshFilterDate. Senders must include a "message"
     * extra, since calling equalsIgnoreCase on a null message would throw a NullPointerException.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            // The new range is read back from the station row, the labels are redrawn, and a full
            // chain starts so that SyncWOSList downloads the new range; there is no connection
            // check on this path.
            if (message.equalsIgnoreCase("FILTER_DATE_CHANGED")) {
                Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                _filterDateBegin.setText(dateFormat.format(new Date(station.mFilterDateBegin)));
                _filterDateEnd.setText(dateFormat.format(new Date(station.mFilterDateEnd)));
                _isSyncronizing = true;
                new CheckinTask(false).execute();
            }
        }
    };

    @Override
    protected void onResume() {

        super.onResume();

        // Registered for the refreshFilterDate action only, and paired with the unregister call in
        // onPause.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("refreshFilterDate"));

        // The station row is read again on each resume, so a token status saved by any stage takes
        // effect the next time the screen comes back.
        Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
        // For an expired or invalid token with a connection, a sign-in dialog appears that cannot
        // be cancelled and has only a confirm button; offline, nothing is shown and the list is
        // not refreshed.
        if (station.mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_EXPIRED || station.mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_INVALID) {
            if (Utils.checkConnection(getApplicationContext(),false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                builder.setCancelable(false);
                final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                usernameView.setText(station.mUserName);
                builder.setView(dialogview)
                        .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                                // The stored user name is the one sent, not the text in the
                                // username field, and the login address is built from the domain.
                                UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                                mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this.getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this.getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        } else {
            // The adapter is null until loadWOS or SyncWOSList has set it, so this refresh happens
            // only after one of them has run.
            if (_wosListView != null && _wosListView.getAdapter() != null) {
                Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllClientGroups();
                ClientGroupAdapter adapter = (ClientGroupAdapter)_wosListView.getExpandableListAdapter();
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();

            }
        }
    }

    public void qrCodePressed (View view) {
        // Opens the camera capture screen; the result comes back to onActivityResult under
        // RC_BARCODE_CAPTURE.
        Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);

        // check for flag settings
        intent.putExtra("AutoFocus", true);
        // The capture screen reads these flags: autofocus on, flash off and AutoChoice on.
        intent.putExtra("UseFlash", false);
        intent.putExtra("AutoChoice", true);

        startActivityForResult(intent, Utils.RC_BARCODE_CAPTURE);
    }

    /**
     * Syncs a single work order by id against the address it is given. Every outcome, success or
     * failure, fetches a fresh client-group cursor that onPostExecute hands to the list adapter.
     */
    private class SyncWOSTask extends AsyncTask<String, Void, Boolean> {
        private WOS _wos;
        private long _wosId;
        Cursor _cursor;

        SyncWOSTask(long wosId) {
            _wosId = wosId;
        }

        protected Boolean doInBackground(String... urls) {
            try {
                _wos = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getWOSById(_wosId);
                // A COMPLETE order gets only the flags true, false, false, with no network
                // request.
                if (_wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)) {
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wos.mId, true, false, false);
                    _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();
                    return true;
                }else{
                    // urls[0] must hold the full detail address for this order.
                    String url = urls[0];

                    HTTPHelper helper = new HTTPHelper(getApplicationContext(), url);
                    String resultJson = helper.makeGetRequest();

                    if (resultJson == null) {
                        // A null response means the request failed; the order gets the flags
                        // false, false, true, the same ones used after a parse or database error.
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wosId, false, false, true);
                        _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();
                        return false;
                    }

                    JSONObject response = new JSONObject(resultJson);
                    // Any error_code in the response counts as a failure, and the code itself is
                    // not kept.
                    if (response.has("error_code")) {
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wosId, false, false, true);
                        _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();
                        return false;
                    } else {
                        Log.d("FieldApp-SYNC", "SyncWOSTask WosId[" + _wosId + "]");
                        // The order is rebuilt from the response body and written back before it
                        // is marked with the success flags.
                        _wos = new MessageParser(WOSListActivity.this).parseWOS(resultJson, DBManager.getInstance().getTasksDbAdapter(getApplicationContext()));
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOS(_wos);
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wos.mId, true, false, false);
                        _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();
                        return true;
                    }
                }
            } catch (JSONException | SQLException ex) {
                ex.printStackTrace();
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wosId, false, false, true);
                _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();
                return false;
            }
        }

        protected void onPreExecute() {


        }

        /**
         * Runs on the UI thread; synchronized locks only this task instance.
         */
        protected synchronized void onPostExecute(Boolean success) {
            ClientGroupAdapter adapter = (ClientGroupAdapter)_wosListView.getExpandableListAdapter();
            adapter.changeCursor(_cursor);
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Row adapter for a flat cursor of work orders. Each row inflates item_wos_list and is filled
     * from the cursor columns, plus one getWOSById lookup that supplies the status and the sync
     * flags.
     */
    private class WOSListAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public WOSListAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView wosIdTextView = (TextView)view.findViewById(R.id.wosIdTextView);
            TextView clientNameTextView = (TextView)view.findViewById(R.id.clientNameTextView);
            TextView clientTradeNameTextView = (TextView)view.findViewById(R.id.clientTradeNameTextView);
            TextView statusDescriptionTextView = (TextView)view.findViewById(R.id.statusDescriptionTextView);
            TextView startDateTextView = (TextView)view.findViewById(R.id.startDateTextView);
            TextView endDateTextView = (TextView)view.findViewById(R.id.endDateTextView);
            ImageView syncStatusImageView = (ImageView)view.findViewById(R.id.syncStatusImageView);
            ProgressBar syncProgress = (ProgressBar)view.findViewById(R.id.syncProgress);
            TextView clientAddressTextView = (TextView)view.findViewById(R.id.clientAddressTextView);
            ImageView wosStatusImageView = (ImageView)view.findViewById(R.id.wosStatusImageView);

            // Columns are looked up by name, so the cursor must contain wos_id, client_name,
            // client_tradename, status_description, start_date and end_date.
            long id = cursor.getLong(cursor.getColumnIndex("wos_id"));
            String clientName = cursor.getString(cursor.getColumnIndex("client_name"));
            String clientTradeName = cursor.getString(cursor.getColumnIndex("client_tradename"));
            String statusDescription = cursor.getString(cursor.getColumnIndex("status_description"));
            String startDate = cursor.getString(cursor.getColumnIndex("start_date"));
            String endDate = cursor.getString(cursor.getColumnIndex("end_date"));

            // This runs one database query for each row bound, on the UI thread.
            WOS wos = DBManager.getInstance().getTasksDbAdapter(context).getWOSById(id);

            wosStatusImageView.setVisibility(View.VISIBLE);
            // Status icons: SCHEDULED and COMPLETE use their own icons, CANCELLED uses the delayed
            // icon, EXECUTING uses its own, and any other status hides the icon.
            if (wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)) {
                wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheduled_status_));
            }else if (wos.mStatus.equalsIgnoreCase(WOSStatus.CANCELLED)) {
                wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delayed_status));
            }else if (wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)) {
                wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_status));
            }else if (wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING)) {
                wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_executing_status));
            }else{
                wosStatusImageView.setVisibility(View.GONE);
            }

            wosIdTextView.setText("#" + id);
            clientNameTextView.setText(clientName);
            clientTradeNameTextView.setText(clientTradeName);

            statusDescriptionTextView.setText(statusDescription);

            // The same conversion as in the scan dialog: a stored time of 08:05:59 is shown as
            // 08:05.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

            // Both dates are parsed in one try block, so a start date that fails to parse also
            // leaves the end view holding whatever a recycled row showed before.
            try {
                Date startDateDate = isoFormat.parse(startDate);
                startDate = dateFormat.format(startDateDate);
                startDateTextView.setText(startDate);

                Date endDateDate = isoFormat.parse(endDate);
                endDate = dateFormat.format(endDateDate);
                endDateTextView.setText(endDate);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Order of precedence: an error shows the alert icon, syncing shows the spinner,
            // synced shows the sync icon, and anything else shows the alert icon.
            if ( wos.mError ){
                syncStatusImageView.setVisibility(View.VISIBLE);
                syncProgress.setVisibility(View.GONE);
                syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_alert));
            }else{

                if ( wos.mSyncing ) {
                    syncStatusImageView.setVisibility(View.GONE);
                    syncProgress.setVisibility(View.VISIBLE);
                }else {
                    // mSyncing and mError were already ruled out above, so here the test comes
                    // down to mSync alone.
                    if (wos.mSync || wos.mSyncing || wos.mError) {
                        syncStatusImageView.setVisibility(View.VISIBLE);
                        syncProgress.setVisibility(View.GONE);
                        syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync));
                    } else {
                        syncStatusImageView.setVisibility(View.VISIBLE);
                        syncProgress.setVisibility(View.GONE);
                        syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_alert));
                    }
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are inflated without being attached, as CursorAdapter expects; the list
            // attaches them itself.
            return mInflater.inflate(R.layout.item_wos_list, parent, false);
        }
    }

    /**
     * First stage of the chain: sends each check-in stored while offline. _isLogout is handed to
     * every later stage and decides whether the chain ends in a logout or in a download;
     * _errorCode stays 0 unless the server returns a code.
     */
    private class CheckinTask extends AsyncTask<Void, Void, Boolean> {
        boolean _isLogout;
        int _errorCode;

        CheckinTask(boolean isLogout) {
            _isLogout = isLogout;
        }

        protected Boolean doInBackground(Void... voids) {
            HTTPHelper helper;
            MessageSerialize serializer;
            String resultJson, json;

            try {

                // Check for offline checkins
                Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllDeviceLogByType(DeviceLogType.CHECKIN);
                // Rows are sent one request at a time, and each accepted row is deleted, so a
                // later run starts from the first row that was not yet sent.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));

                        DeviceLog deviceLog = new DeviceLog();
                        deviceLog.mWosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                        deviceLog.mType = cursor.getString(cursor.getColumnIndex("type"));
                        deviceLog.mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        deviceLog.mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        deviceLog.mBattery = cursor.getInt(cursor.getColumnIndex("battery"));
                        deviceLog.mNetwork = cursor.getString(cursor.getColumnIndex("network"));
                        deviceLog.mAppVersion = cursor.getString(cursor.getColumnIndex("app_version"));
                        // updated_at is stored as local ISO text; a value that fails to parse
                        // leaves mUpdated_at unset, and the log is still sent.
                        String updated_at = cursor.getString(cursor.getColumnIndex("updated_at"));

                        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            deviceLog.mUpdated_at = isoFormat.parse(updated_at);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The endpoint holds the order id; for example, order 42 goes to
                        // /c8/v1/checkin/wos/42 on the domain's host and port.
                        helper = new HTTPHelper(
                                getApplicationContext(),
                                "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/checkin/wos/" + deviceLog.mWosId
                        );
                        serializer = new MessageSerialize(WOSListActivity.this.getParent());
                        json = serializer.deviceLogToJson(deviceLog);
                        // A null result means the PUT failed. The stage stops with _errorCode
                        // still 0, and this row and every later one stay stored.
                        resultJson = helper.makePutRequest(json);

                        if (resultJson == null) {
                            cursor.close();
                            return false;
                        }

                        JSONObject response = new JSONObject(resultJson);

                        if (response.has("error_code")) {
                            if (response.getInt("error_code") == MessageErrorCode.ERR_WOS_CLOSED) {
                                // Closed WOS: drop the pending checkin and go on.
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteDeviceLogById(_id);
                                // continue in a do-while loop jumps to the moveToNext test, so the
                                // loop goes on with the next row or ends after the last one.
                                continue;
                            }
                            // Other codes stop the stage. The two token codes are also saved on
                            // the station so that onResume and the later dialog can ask for a new
                            // sign-in.
                            _errorCode = response.getInt("error_code");
                            if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                            } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                            }

                            cursor.close();
                            return false;
                        }


                        // The row is removed only after the server accepts it.
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteDeviceLogById(_id);
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }

            return true;

        }

        protected void onPreExecute() {
            // The shared spinner opens here and stays up through every later stage until one of
            // them dismisses it.
            _dialog.show();
        }

        protected void onPostExecute(Boolean success) {

            // On success the next stage, removal of deleted photos and services, starts with the
            // same logout flag.
            if (success) {
                DeleteServiceKeyTask deleteServiceKeyTask = new DeleteServiceKeyTask(_isLogout);
                deleteServiceKeyTask.execute();
            } else {
                // On failure there are three outcomes: a token error shows the sign-in dialog, a
                // normal sync shows a toast, and a logout shows the other-device warning.
                _dialog.dismiss();
                if (_errorCode == MessageErrorCode.ERR_TOKEN_EXPIRED || _errorCode == MessageErrorCode.ERR_TOKEN_INVALID) {

                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                    builder.setCancelable(false);
                    final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                    final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                    usernameView.setText(station.mUserName);
                    builder.setView(dialogview)
                            .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                                    UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                                    mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (!_isLogout) {
                    // The toast shows _errorCode, which is 0 after a network or parse failure,
                    // followed by a tag that marks the stage: ID3 here, ID1, ID2, ID4 and ID5 in
                    // the others.
                    Toast.makeText(
                            getApplicationContext(),
                            "2131689663 - Erro : #(" + _errorCode + "ID3)", Toast.LENGTH_LONG
                    ).show();
                } else {
                    // During a logout, any failure other than a token error ends in this warning,
                    // and OK still carries out the logout through SyncLogout.
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    builder.setTitle("Atenção");
                    builder.setMessage("Você fez o login em outro dispositivo, os dados coletados não sincronizados deste dispositivo serão descartados.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(_isLogout){
                                SyncLogout sync = new SyncLogout();
                                sync.execute(new String[]{
                                        "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/logout"});
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Second stage: tells the server about photos and services removed on the device, then clears
     * both local lists. Only a full pass clears them; any early return keeps every entry,
     * including those already sent.
     */
    private class DeleteServiceKeyTask extends AsyncTask<Void, Void, Boolean> {
        int _errorCode;
        boolean _isLogout;

        DeleteServiceKeyTask(boolean isLogout) {
            _isLogout = isLogout;
        }

        protected void onPreExecute() {

        }

        protected Boolean doInBackground(Void... voids) {
            // Each pending photo key produces one DELETE to /c8/v1/photo/<order>/<key>.
            Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllDeletedPhotoKey();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                    String photoKey = cursor.getString(cursor.getColumnIndex("photo_key"));

                    // Drop the "KEY://" prefix of the stored key
                    HTTPHelper helper = new HTTPHelper(
                            getApplicationContext(),
                            "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + wosId + "/" + photoKey.substring(6)
                    );
                    String resultJson = helper.makeDeleteRequest();

                    if (resultJson == null) {
                        cursor.close();
                        return false;
                    }

                    try {

                        JSONObject response = new JSONObject(resultJson);

                        if (response.has("error_code")) {
                            if (response.getInt("error_code") == MessageErrorCode.ERR_WOS_CLOSED) {
                                // A closed order counts as handled, and continue moves on to the
                                // next key.
                                continue;
                            }
                            _errorCode = response.getInt("error_code");

                            if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                            } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                            }

                            cursor.close();
                            return false;
                        } else {
                            // Accepted keys are not removed one by one; the whole table is cleared
                            // once the loop finishes.
                            continue;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cursor.close();
                        return false;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            // This line is reached only when every key was accepted or belonged to a closed order,
            // so a failed pass sends all keys again next time.
            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllDeletedPhotoKey();

            // Each removed service produces a DELETE to
            // /c8/v1/collect/wos/<order>/service/<id>/<sequence>. Only a null result stops the
            // stage, and the response body is not read.
            Cursor taskServiceCursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllDeletedTaskService();
            if (taskServiceCursor != null && taskServiceCursor.getCount() > 0) {
                taskServiceCursor.moveToFirst();
                do {
                    long wosId = taskServiceCursor.getLong(taskServiceCursor.getColumnIndex("wos_id"));
                    long serviceId = taskServiceCursor.getLong(taskServiceCursor.getColumnIndex("service_id"));
                    long serviceSequence = taskServiceCursor.getLong(taskServiceCursor.getColumnIndex("service_sequence"));

                    HTTPHelper helper = new HTTPHelper(
                            getApplicationContext(),
                            "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/collect/wos/" + wosId + "/service/" + serviceId + "/" + serviceSequence
                    );
                    if (helper.makeDeleteRequest() == null) {
                        taskServiceCursor.close();
                        return false;
                    }
                } while (taskServiceCursor.moveToNext());
            }
            if (taskServiceCursor != null) {
                taskServiceCursor.close();
            }

            // The service list is cleared only after every delete call has returned a response.
            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllDeletedTaskService();

            return true;
        }

        protected void onPostExecute(Boolean success) {
            if (success) {
                // Success moves on to the photo and signature upload stage; failure is handled as
                // in the check-in stage, with the tag ID1.
                ServiceKeyTask serviceKeyTask = new ServiceKeyTask(_isLogout);
                serviceKeyTask.execute();
            } else {
                _dialog.dismiss();
                if (_errorCode == MessageErrorCode.ERR_TOKEN_EXPIRED || _errorCode == MessageErrorCode.ERR_TOKEN_INVALID) {

                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                    builder.setCancelable(false);
                    final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                    final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                    usernameView.setText(station.mUserName);
                    builder.setView(dialogview)
                            .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                                    UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                                    mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (!_isLogout) {
                    Toast.makeText(
                            getApplicationContext(),
                            "2131689663 - Erro : #(" + _errorCode + "ID1)", Toast.LENGTH_LONG
                    ).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    builder.setTitle("Atenção");
                    builder.setMessage("Você fez o login em outro dispositivo, os dados coletados não sincronizados deste dispositivo serão descartados.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(_isLogout){
                                SyncLogout sync = new SyncLogout();
                                sync.execute(new String[]{
                                        "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/logout"});
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Third stage: uploads signatures for unsynced orders, then photos for all orders, that have
     * no server key yet. The key each upload returns is stored, so the next run skips that row.
     */
    private class ServiceKeyTask extends AsyncTask<Void, Void, Boolean> {

        int _errorCode;
        boolean _isLogout;

        ServiceKeyTask(boolean isLogout) {
            _isLogout = isLogout;
        }

        protected void onPreExecute() {

        }

        protected Boolean doInBackground(Void... voids) {
            // Only orders that are not yet synced are checked for signatures.
            Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchWOSBySync(false);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                    HTTPHelper helper = null;
                    String resultJson = null;

                    try {

                        Cursor signaturesCursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchSignaturesByWosIdAndWithOutServiceKey(wosId);
                        if (signaturesCursor != null && signaturesCursor.getCount() > 0) {
                            signaturesCursor.moveToFirst();
                            do {
                                long itemId = signaturesCursor.getLong(signaturesCursor.getColumnIndex("item_id"));
                                long itemRootId = signaturesCursor.getLong(signaturesCursor.getColumnIndex("item_root_id"));
                                long taskId = signaturesCursor.getLong(signaturesCursor.getColumnIndex("task_id"));
                                long activityId = signaturesCursor.getLong(signaturesCursor.getColumnIndex("activity_id"));
                                long userId = signaturesCursor.getLong(signaturesCursor.getColumnIndex("user_id"));
                                long serviceId = signaturesCursor.getLong(signaturesCursor.getColumnIndex("service_id"));
                                long serviceSequence = signaturesCursor.getLong(signaturesCursor.getColumnIndex("service_sequence"));
                                String localPath = signaturesCursor.getString(signaturesCursor.getColumnIndex("local_path"));
                                String serviceKey = signaturesCursor.getString(signaturesCursor.getColumnIndex("service_key"));

                                // A row is skipped when its path is missing or empty, when its key
                                // is non-empty, or when File.length returns 0 because the file is
                                // empty or absent. A null or empty key therefore means the row
                                // still needs uploading.
                                if (localPath == null || localPath.isEmpty() || ((serviceKey != null) && (serviceKey == null || !serviceKey.isEmpty())) || new File(localPath).length() == 0) {
                                    continue;
                                }

                                // A serviceId above 0 picks the service path; for example, service
                                // 7, sequence 2 goes to
                                // /photo/<order>/service/7/sequence/2/activity/<activity>, and 0
                                // keeps the item path.
                                String uri = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + wosId + "/item/" + itemId + "/activity/" + activityId;

                                if (serviceId > 0) {
                                    uri = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + wosId + "/service/" + serviceId + "/sequence/" + serviceSequence + "/activity/" + activityId;
                                }

                                helper = new HTTPHelper(
                                        getApplicationContext(),
                                        uri
                                );
                                // The file is decoded with the 400, 400 arguments, turned into
                                // bytes and sent as the binary PUT body.
                                resultJson = helper.makePutBinaryRequest(PhotoUtils.convertBitmapTobyte(PhotoUtils.decodeBitmapFromFile(localPath, 400, 400)));

                                if (resultJson == null) {
                                    signaturesCursor.close();
                                    cursor.close();
                                    return false;
                                }

                                JSONObject response = new JSONObject(resultJson);
                                if (response.has("error_code")) {
                                    if (response.getInt("error_code") == MessageErrorCode.ERR_WOS_CLOSED) {
                                        // A closed order is skipped, and its signature keeps its
                                        // empty key, so the next run sends it again.
                                        continue;
                                    }

                                    _errorCode = response.getInt("error_code");
                                    if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                        _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                                    } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                        _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                                    }
                                    signaturesCursor.close();
                                    cursor.close();
                                    return false;
                                }

                                // This is always true here, because every response with error_code
                                // has already returned or continued above.
                                if (!response.has("error_code")) {
                                    String photoKey = response.isNull("photo_key") ? "" : "KEY://" + response.getString("photo_key");
                                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateSignature(wosId, itemId, itemRootId, taskId, serviceId, serviceSequence, activityId, userId, localPath, photoKey);
                                }
                            } while (signaturesCursor.moveToNext());
                        }
                        // The signature cursor is closed after each order, before the outer cursor
                        // moves on.
                        signaturesCursor.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cursor.close();
                        return false;
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

            // Photos are fetched for all orders, not only the unsynced ones used for signatures
            // above.
            Cursor photoCursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchPhotosWithoutServiceKey();
            if (photoCursor != null && photoCursor.getCount() > 0) {
                photoCursor.moveToFirst();
                do {

                    long wosId = photoCursor.getLong(photoCursor.getColumnIndex("wos_id"));
                    long itemId = photoCursor.getLong(photoCursor.getColumnIndex("item_id"));
                    // item_root_id is read here but not used, unlike in the signature loop.
                    photoCursor.getLong(photoCursor.getColumnIndex("item_root_id"));
                    long taskId = photoCursor.getLong(photoCursor.getColumnIndex("task_id"));
                    long activityId = photoCursor.getLong(photoCursor.getColumnIndex("activity_id"));
                    long serviceId = photoCursor.getLong(photoCursor.getColumnIndex("service_id"));
                    long serviceSequence = photoCursor.getLong(photoCursor.getColumnIndex("service_sequence"));
                    String localPath = photoCursor.getString(photoCursor.getColumnIndex("local_path"));
                    String serviceKey = photoCursor.getString(photoCursor.getColumnIndex("service_key"));
                    // The same skip rule as for signatures: only a readable, non-empty file with
                    // no key yet is uploaded.
                    if (localPath == null || localPath.isEmpty() || ((serviceKey != null) && (serviceKey == null || !serviceKey.isEmpty())) || new File(localPath).length() == 0) {
                        continue;
                    }

                    String uri = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + wosId + "/item/" + itemId + "/activity/" + activityId;

                    if (serviceId > 0) {
                        uri = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + wosId + "/service/" + serviceId + "/sequence/" + serviceSequence + "/activity/" + activityId;
                    }

                    HTTPHelper helper = new HTTPHelper(
                            getApplicationContext(),
                            uri
                    );
                    String resultJson = helper.makePutBinaryRequest(PhotoUtils.convertBitmapTobyte(PhotoUtils.decodeBitmapFromFile(localPath, 400, 400)));

                    if (resultJson == null) {
                        photoCursor.close();
                        return false;
                    }

                    try {
                        JSONObject response = new JSONObject(resultJson);
                        if (response.has("error_code")) {
                            if (response.getInt("error_code") == MessageErrorCode.ERR_WOS_CLOSED) {
                                continue;
                            }
                            _errorCode = response.getInt("error_code");

                            if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                            } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                            }

                            photoCursor.close();
                            return false;
                        }

                        if (!response.has("error_code")) {
                            String photoKey = response.isNull("photo_key") ? "" : "KEY://" + response.getString("photo_key");
                            // The photo row is matched by order, item, task, service, sequence,
                            // activity and path, and gets the new key.
                            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updatePhotoServiceKey(wosId, itemId, taskId, serviceId, serviceSequence, activityId, localPath, photoKey);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        photoCursor.close();
                        return false;
                    }
                } while (photoCursor.moveToNext());
            }
            photoCursor.close();

            return true;
        }

        protected void onPostExecute(Boolean success) {
            if (success) {
                // Success moves on to sending stored check-outs; failure is handled as before,
                // with the tag ID2.
                CheckoutTask checkoutTask = new CheckoutTask(_isLogout);
                checkoutTask.execute();
            } else {
                _dialog.dismiss();
                if (_errorCode == MessageErrorCode.ERR_TOKEN_EXPIRED || _errorCode == MessageErrorCode.ERR_TOKEN_INVALID) {

                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                    builder.setCancelable(false);
                    final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                    final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                    usernameView.setText(station.mUserName);
                    builder.setView(dialogview)
                            .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                                    UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                                    mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (!_isLogout) {
                    Toast.makeText(
                            getApplicationContext(),
                            "2131689663 - Erro : #(" + _errorCode + "ID2)", Toast.LENGTH_LONG
                    ).show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    builder.setTitle("Atenção");
                    builder.setMessage("Você fez o login em outro dispositivo, os dados coletados não sincronizados deste dispositivo serão descartados.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if(_isLogout){
                                SyncLogout sync = new SyncLogout();
                                sync.execute(new String[]{
                                        "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/logout"});
                            }

                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Fourth stage: sends stored check-out logs the way the first stage sends check-ins, but to
     * the checkout endpoint. A row is also dropped when the server reports the order as invalid.
     */
    private class CheckoutTask extends AsyncTask<Void, Void, Boolean> {
        boolean _isLogout;
        int _errorCode;

        CheckoutTask(boolean isLogout) {
            _isLogout = isLogout;
        }

        protected Boolean doInBackground(Void... voids) {
            HTTPHelper helper;
            MessageSerialize serializer;
            String resultJson, json;

            try {
                // Only logs of type CHECKOUT are read here; check-ins were handled in the first
                // stage.
                Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllDeviceLogByType(DeviceLogType.CHECKOUT);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));

                        DeviceLog deviceLog = new DeviceLog();
                        deviceLog.mWosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                        deviceLog.mType = cursor.getString(cursor.getColumnIndex("type"));
                        deviceLog.mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        deviceLog.mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        deviceLog.mBattery = cursor.getInt(cursor.getColumnIndex("battery"));
                        deviceLog.mNetwork = cursor.getString(cursor.getColumnIndex("network"));
                        String updated_at = cursor.getString(cursor.getColumnIndex("updated_at"));

                        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            deviceLog.mUpdated_at = isoFormat.parse(updated_at);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        helper = new HTTPHelper(
                                getApplicationContext(),
                                "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/checkout/wos/" + deviceLog.mWosId
                        );
                        serializer = new MessageSerialize(WOSListActivity.this.getParent());
                        json = serializer.deviceLogToJson(deviceLog);
                        // A null result stops the stage and keeps this row and every later one.
                        resultJson = helper.makePutRequest(json);

                        if (resultJson == null) {
                            cursor.close();
                            return false;
                        }

                        JSONObject response = new JSONObject(resultJson);
                        if (response.has("error_code")) {
                            // An invalid or closed order will not take the check-out, so the row
                            // is deleted and the loop moves on.
                            if (response.getInt("error_code") == MessageErrorCode.ERR_INVALID_WOS || response.getInt("error_code") == MessageErrorCode.ERR_WOS_CLOSED) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteDeviceLogById(_id);
                                continue;
                            }
                            _errorCode = response.getInt("error_code");

                            if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                            } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                            }

                            cursor.close();
                            return false;
                        }

                        // An accepted row is deleted so that it is not sent again.
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteDeviceLogById(_id);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }

            return true;

        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Boolean success) {
            if (success) {
                // Success moves on to the collected-data stage; failure is handled as before, with
                // the tag ID4.
                SyncCollect sync = new SyncCollect(_isLogout);
                sync.execute();
            } else {
                _dialog.dismiss();
                if (_errorCode == MessageErrorCode.ERR_TOKEN_EXPIRED || _errorCode == MessageErrorCode.ERR_TOKEN_INVALID) {

                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                    builder.setCancelable(false);
                    final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                    final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                    usernameView.setText(station.mUserName);
                    builder.setView(dialogview)
                            .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                                    UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                                    mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (!_isLogout) {
                    Toast.makeText(
                            getApplicationContext(),
                            "2131689663 - Erro : #(" + _errorCode + "ID4)", Toast.LENGTH_LONG
                    ).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    builder.setTitle("Atenção");
                    builder.setMessage("Você fez o login em outro dispositivo, os dados coletados não sincronizados deste dispositivo serão descartados.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(_isLogout){
                                SyncLogout sync = new SyncLogout();
                                sync.execute(new String[]{
                                        "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/logout"});
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Fifth stage: posts the collected data of each unsynced order and records the result in that
     * order's sync flags. On success it either logs out or starts the list download.
     */
    private class SyncCollect extends AsyncTask<Void, Void, Boolean> {
        boolean _isLogout;
        int _errorCode;

        SyncCollect(boolean isLogout) {
            _isLogout = isLogout;
        }

        protected Boolean doInBackground(Void... params) {
            Cursor wosCursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchWOSBySync(false);
            if (wosCursor != null && wosCursor.getCount() > 0) {
                wosCursor.moveToFirst();
                do {
                    long wosId = wosCursor.getLong(wosCursor.getColumnIndex("wos_id"));

                    try {
                        HTTPHelper helper = new HTTPHelper(
                                getApplicationContext(),
                                "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/collect/wos/" + wosId
                        );
                        MessageSerialize serializer = new MessageSerialize(WOSListActivity.this.getApplicationContext());
                        // A null serialization means there is nothing to send, and the order is
                        // flagged as synced at the else branch below.
                        String json = serializer.collectToJson(wosId);
                        if (json != null) {
                            JSONObject jsonObj = new JSONObject(json);
                            JSONArray array = jsonObj.getJSONArray("collect");
                            // An empty "collect" array sends no request and leaves the order's
                            // flags as they were, so the order stays unsynced.
                            if (array.length() > 0) {
                                String resultJson = helper.makePostRequest(json);
                                if (resultJson == null) {
                                    wosCursor.close();
                                    return false;
                                }

                                JSONObject response = new JSONObject(resultJson);
                                if (response.has("error_code")) {
                                    if (response.getInt("error_code") == MessageErrorCode.ERR_WOS_CLOSED) {
                                        // A closed order gets the success flags even though the
                                        // server did not take its data.
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(wosId, true, false, false);
                                        continue;
                                    }

                                    _errorCode = response.getInt("error_code");
                                    if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                        _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                                    } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                        _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                                    }

                                    // Other errors set the flags false, false, false on this order
                                    // and stop the stage.
                                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(wosId, false, false, false);
                                    wosCursor.close();
                                    return false;
                                }

                                // The server accepted the data, so the order gets the flags true,
                                // false, false.
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(wosId, true, false, false);
                            }
                        } else {
                            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(wosId, true, false, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        wosCursor.close();
                        return false;
                    }
                } while (wosCursor.moveToNext());
            }
            wosCursor.close();

            return true;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Boolean success) {

            if (success) {

                // For a logout, the spinner closes here and the list is not downloaded.
                if (_isLogout) {
                    _dialog.dismiss();
                    SyncLogout sync = new SyncLogout();
                    sync.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/logout"});
                } else {

                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();

                    // The filter bounds are sent as local ISO text in the query, as
                    // start=<begin>&end=<end>.
                    SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    String filterDateBegin = isoDate.format(new Date(station.mFilterDateBegin));
                    String filterDateEnd = isoDate.format(new Date(station.mFilterDateEnd));

                    SyncWOSList syncWOSList = new SyncWOSList();

                    // The spinner stays open until SyncWOSList finishes.
                    syncWOSList.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/wos?start=" + filterDateBegin + "&end=" + filterDateEnd});
                }
            } else {
                _dialog.dismiss();

                if (_errorCode == MessageErrorCode.ERR_TOKEN_EXPIRED || _errorCode == MessageErrorCode.ERR_TOKEN_INVALID) {

                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                    builder.setCancelable(false);
                    final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                    final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                    usernameView.setText(station.mUserName);
                    builder.setView(dialogview)
                            .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                                    UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                                    mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (!_isLogout) {
                    // A failure here is handled as in the other stages, with the tag ID5.
                    Toast.makeText(
                            getApplicationContext(),
                            "2131689663 - Erro : #(" + _errorCode + "ID5)", Toast.LENGTH_LONG
                    ).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    builder.setTitle("Atenção");
                    builder.setMessage("Você fez o login em outro dispositivo, os dados coletados não sincronizados deste dispositivo serão descartados.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(_isLogout){
                                SyncLogout sync = new SyncLogout();
                                sync.execute(new String[]{
                                        "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/logout"});
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Parses one order out of the shared _jsonWosList, saves it and sets its flags, then refreshes
     * the list. SyncWOSList queues one of these per stored order, and they run one after another
     * on the serial executor.
     */
    private class SyncWOSListTask extends AsyncTask<Void, Void, Boolean> {
        private long _wosId;
        private WOS _wos;
        Cursor _cursor;

        SyncWOSListTask(long wosId) {
            _wosId = wosId;
        }

        protected Boolean doInBackground(Void... voids) {
            try {
                Log.d("FieldApp-SYNC", "WosId [" + _wosId + "]");
                // _jsonWosList is read when the task runs, so the JSON must be in place before
                // SyncWOSList queues these tasks.
                _wos = new MessageParser(WOSListActivity.this)
                        .parseWOS(_wosId, _jsonWosList, DBManager.getInstance().getTasksDbAdapter(getApplicationContext()));
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOS(_wos);
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wos.mId, true, false, false);
                return true;
            } catch (JSONException | SQLException ex) {
                ex.printStackTrace();
                // On failure only this order is flagged with an error; the list is still refreshed
                // in onPostExecute.
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wosId, false, false, true);
                return false;
            }
        }

        protected void onPreExecute() {
      }

        protected synchronized void onPostExecute(Boolean success) {

            // The cursor is fetched on the UI thread whatever the result was, unlike SyncWOSTask,
            // which fetches it in the background.
            _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();
            ClientGroupAdapter adapter = (ClientGroupAdapter) _wosListView.getExpandableListAdapter();
            adapter.changeCursor(_cursor);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does the same work as SyncWOSListTask for every stored order in a single background run. A
     * failure flags that order and the loop goes on, and the task always returns true.
     */
    private class SyncALLWOSListTask extends AsyncTask<Void, Void, Boolean> {
        private long _wosId;
        private WOS _wos;
        Cursor _cursor;


        SyncALLWOSListTask() {
        }

        protected Boolean doInBackground(Void... voids) {
            List<Long> mWOSIdList = new ArrayList<>();
            Cursor cursorWOS = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllWOS();

            if (cursorWOS != null && cursorWOS.getCount() > 0) {
                cursorWOS.moveToFirst();
                do {
                    mWOSIdList.add(cursorWOS.getLong(cursorWOS.getColumnIndex("wos_id")));
                } while (cursorWOS.moveToNext());
            }
            // The id list is collected and the cursor closed before any parsing starts.
            cursorWOS.close();

            for (int i = 0; i < mWOSIdList.size(); i++) {
                _wosId = mWOSIdList.get(i);
                try {
                    Log.d("FieldApp-SYNC", "WosId [" + _wosId + "]");
                    _wos = new MessageParser(WOSListActivity.this).parseWOS(_wosId, _jsonWosList, DBManager.getInstance().getTasksDbAdapter(getApplicationContext()));
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOS(_wos);
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wos.mId, true, false, false);
                } catch (JSONException | SQLException ex) {
                    ex.printStackTrace();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wosId, false, false, true);
                }
      }

            // The cursor is fetched in the background and handed to the adapter on the UI thread.
            _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();

            return true;
        }

        protected void onPreExecute() {


        }

        protected synchronized void onPostExecute(Boolean success) {

            ClientGroupAdapter adapter = (ClientGroupAdapter)_wosListView.getExpandableListAdapter();
            adapter.changeCursor(_cursor);
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Last stage of a normal sync: downloads the order list for the filter range, replaces all
     * local data with it, then downloads the details of every order into _jsonWosList.
     */
    private class SyncWOSList extends AsyncTask<String, Void, Boolean> {
        Cursor _cursor;
        Cursor _wosCursor;
        String mMessage;
        int _errorCode;

        protected Boolean doInBackground(String... urls) {
            try {

                // The flag is set again here, on the background thread.
                _isSyncronizing = true;
                String url = urls[0];

                HTTPHelper helper = new HTTPHelper(getApplicationContext(), url);
                String resultJson = helper.makeGetRequest();

                // A null result returns false with _errorCode 0, which leads to the generic sync
                // toast.
                if (resultJson == null) {
                    return false;
                }

                JSONObject response = new JSONObject(resultJson);

                if (response.has("error_code")) {
                    // An error response must carry error_message; without it, getString throws a
                    // JSONException, which is also caught and returns false.
                    mMessage = response.getString("error_message");
                    if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                        _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                    } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                        _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                    }

                    return false;
                } else {
                    MessageParser parser = new MessageParser(WOSListActivity.this);
                    // Parsing comes before any delete, so a malformed list throws a JSONException
                    // and leaves the local data untouched.
                    List<ClientGroup> mClientGroups = parser.parseClientGroupList(resultJson, DBManager.getInstance().getTasksDbAdapter(getApplicationContext()));
                    // Fifteen tables are cleared, including pending logs, signatures, photos and
                    // removal lists; in the chain this runs only after every upload stage has
                    // succeeded.
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllClientGroup();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllWOS();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllItens();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllServices();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllTasks();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllActivities();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllOptions();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllUsers();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllSignatures();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllPhotos();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllDeviceLog();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllDeletedPhotoKey();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllTasksJson();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllDeletedTaskService();
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteAllItemProperties();

                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).createClientGroupList(mClientGroups);

                    _cursor = DBManager.getInstance().getTasksDbAdapter(WOSListActivity.this).fetchAllClientGroups();
                    _wosCursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllWOS();

                    // The station is marked synced before the detail request, so if that request
                    // fails, the next onCreate still loads the new groups from local data.
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationSync(true);

                    if ( _wosCursor != null && _wosCursor.getCount() > 0 ) {

                        // Ids are joined with commas; orders 5, 8 and 13 give "5,8,13".
                        String wosIds = "";
                        _wosCursor.moveToFirst();
                        do {
                            if (!wosIds.isEmpty()) {
                                wosIds += ",";
                            }
                            wosIds += _wosCursor.getLong(_wosCursor.getColumnIndex("wos_id"));
                        } while (_wosCursor.moveToNext());

                        // One GET to /c8/v1/wos/list?ids=<list> fetches the details of every order
                        // at once; with no orders, no request is made and _jsonWosList is left as
                        // it was.
                        helper = new HTTPHelper(getApplicationContext(), "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/wos/list?ids=" + wosIds);
                        resultJson = helper.makeGetRequest();

                        if (resultJson == null) {
                            return false;
                        }

                        response = new JSONObject(resultJson);

                        if (response.has("error_code")) {
                            mMessage = response.getString("error_message");
                            if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_INVALID) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_INVALID);
                                _errorCode = MessageErrorCode.ERR_TOKEN_INVALID;
                            } else if (response.has("error_code") && response.getInt("error_code") == MessageErrorCode.ERR_TOKEN_EXPIRED) {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationTokenStatus(MessageErrorCode.ERR_TOKEN_EXPIRED);
                                _errorCode = MessageErrorCode.ERR_TOKEN_EXPIRED;
                            }

                            return false;
                        } else {
                            // The details are kept for the per-order tasks queued in
                            // onPostExecute.
                            _jsonWosList = resultJson;
                        }
                    }
                }
            } catch (JSONException | SQLException ex) {
                ex.printStackTrace();
                return false;

            }

            return true;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Boolean success) {
            // The shared spinner is closed on both success and failure.
            _dialog.dismiss();

            if (success) {
                TextView wosListHeaderPrefix = (TextView) findViewById(R.id.wosListHeaderPrefixTextView);
                TextView wosListHeader = (TextView) findViewById(R.id.wosListHeaderTextView);
                TextView wosListHeaderSufix = (TextView) findViewById(R.id.wosListHeaderSufixTextView);

                wosListHeaderPrefix.setText("Você possui ");
                // The header follows the same wording rule as loadWOS, and the count cursor is
                // closed right after.
                wosListHeader.setText(_wosCursor.getCount() + "");
                wosListHeader.setVisibility(View.VISIBLE);
                wosListHeaderSufix.setText(_wosCursor.getCount() > 1 ? " ordens de serviço" : " ordem de serviço");
                _wosCursor.close();

                // A new adapter is built from the cursor that was fetched in the background.
                _wosListView.setAdapter(new ClientGroupAdapter(_cursor, WOSListActivity.this));

                List<Long> mWOSIdList = new ArrayList<>();
                long id;
                Cursor cursorWOS = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllWOS();
                if (cursorWOS != null && cursorWOS.getCount() > 0) {
                    cursorWOS.moveToFirst();
                    do {
                        mWOSIdList.add(cursorWOS.getLong(cursorWOS.getColumnIndex("wos_id")));
                    } while (cursorWOS.moveToNext());
                }
                cursorWOS.close();

                SyncWOSListTask syncWOSListTask;
                for (int i = 0; i < mWOSIdList.size(); i++) {
                    id = mWOSIdList.get(i);
                    // execute() puts each task on the serial executor, so the tasks run in order,
                    // one per stored order.
                    syncWOSListTask = new SyncWOSListTask(id);
                    syncWOSListTask.execute();
                }

                _isSyncronizing = false;
            } else {
                _isSyncronizing = false;

                // A token error shows the sign-in dialog; any other failure shows the sync alert
                // toast.
                if (_errorCode == MessageErrorCode.ERR_TOKEN_EXPIRED || _errorCode == MessageErrorCode.ERR_TOKEN_INVALID) {

                    Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                    AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                    LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                    builder.setCancelable(false);
                    final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                    final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                    usernameView.setText(station.mUserName);
                    builder.setView(dialogview)
                            .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                                    UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                                    mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.sync_alert_toast, Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Sends the stored user name and the typed password to the login endpoint. On success it saves
     * the new device token and restarts the sync chain; on failure it asks again.
     */
    public class UserLoginTask extends AsyncTask<String, Void, Boolean> {

        private final String mUser;
        private final String mPassword;

        UserLoginTask(String user, String password) {
            mUser = user;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            JSONObject json = new JSONObject();

            try {
                json.put("username", mUser);
                // The body is {"username": ..., "password": ...}, with the password hashed by
                // Utils.md5 before sending.
                json.put("password", Utils.md5(mPassword));

                HTTPHelper helper = new HTTPHelper(WOSListActivity.this, urls[0]);
                String resultJson = helper.makePostRequest(json.toString());

                if (resultJson == null) {
                    return false;
                }

                JSONObject response = new JSONObject(resultJson);

                if (response.has("error_code")) {
                    return false;
                } else {
                    // A response without error_code must carry device_token; without it, a
                    // JSONException is thrown and caught, and the task returns false.
                    String deviceToken = response.getString("device_token");
                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationToken(deviceToken);
                    return true;
                }

            } catch (JSONException e) {
                Log.d("FieldApp", e.getLocalizedMessage());
            } catch (Exception e) {
                // Any other exception is also logged and ends in false.
                Log.d("FieldApp", e.getLocalizedMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // A network failure, a server error and a parse error all reach this branch and show
            // the incorrect-password message on the field.
            if (!success) {

                Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                AlertDialog.Builder builder = new AlertDialog.Builder(WOSListActivity.this);
                LayoutInflater inflater = WOSListActivity.this.getLayoutInflater();
                builder.setCancelable(false);
                final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                final EditText usernameView = (EditText) dialogview.findViewById(R.id.username);
                usernameView.setText(station.mUserName);
                final EditText passwordViewError = (EditText) dialogview.findViewById(R.id.password);
                passwordViewError.setError(getString(R.string.error_incorrect_password));
                passwordViewError.requestFocus();
                builder.setView(dialogview)
                .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText passwordView = (EditText) dialogview.findViewById(R.id.password);
                        UserLoginTask mAuthTask = new UserLoginTask(station.mUserName, passwordView.getText().toString());
                        mAuthTask.execute(new String[]{"https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login"});
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                // After a successful sign-in, the full chain restarts when a connection is
                // available.
                if (Utils.checkConnection(getApplicationContext(), true)) {
                    _isSyncronizing = true;
                    new CheckinTask(false).execute();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Calls the logout endpoint, marks the station as logged out and replaces this screen with
     * LoginActivity. The server's response is not read, so the user always reaches the login
     * screen.
     */
    private class SyncLogout extends AsyncTask<String, Void, Boolean> {

        ProgressDialog pDialog;


        @Override
        protected Boolean doInBackground(String... urls) {
            HTTPHelper helper = new HTTPHelper(getApplicationContext(), urls[0]);
            // The PUT has no body, and its result is ignored.
            helper.makePutRequest(null);

            // The station is marked as logged out whatever the server answered.
            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationLoogedOut(true);
            return true;
        }

        protected void onPreExecute() {
            pDialog = new ProgressDialog(WOSListActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Saindo...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected void onPostExecute(Boolean success) {
            pDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            WOSListActivity.this.startActivity(intent);
            // finish removes this screen, so pressing back from the login screen does not return
            // to it.
            finish();
      }
    }
}

/*
 * Shows one work order loaded from the local database by the id in the launching intent, and uses
 * its status, sync flags and start-time tolerance to decide which of the check-in, continue and
 * QR-code buttons appear. Check-in goes through checkinPressed, which compares the last known
 * location with the client's coordinates and may ask for confirmation. It then starts CheckinTask,
 * which sends or stores a device log and marks the order executing, and opens ItemActivity. A
 * scanned code is resolved by BarcodeTask into the item fields, which then re-enters
 * checkinPressed so ItemActivity opens on that item. onResume reloads the order, redraws the
 * status-dependent views and handles an invalid or expired device token, asking for the password
 * again through UserLoginTask when it has expired.
 */
package com.alnozo.confirm821.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.barcode.BarcodeCaptureActivity;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.dao.WOSStatus;
import com.alnozo.confirm821.db.DBAdapter;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.location.UpdateLocationManager;
import com.alnozo.confirm821.message.MessageErrorCode;
import com.alnozo.confirm821.message.MessageSerialize;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.Utils;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WOSDetailActivity extends AppCompatActivity {


    /**
     * Id of the order shown, read from the WOS_ID extra; it is 0 when the extra is absent and is
     * used both for database lookups and for the check-in URL.
     */
    long _wosId;
    /**
     * Loaded in onCreate and loaded again in every onResume, so the handlers below see the status
     * the database holds after returning from other screens.
     */
    WOS _wos;
    private CoordinatorLayout coordinatorLayout;
    /**
     * _itemName, _itemId and _itemRootId describe the item to open in QR mode; they come from the
     * intent or are overwritten by BarcodeTask after a successful scan.
     */
    private String _itemName;
    private long _itemId;
    private long _itemRootId;
    /**
     * When true, checkinPressed passes the item fields to ItemActivity and this activity finishes
     * after starting it; onCreate also triggers check-in automatically in this mode.
     */
    boolean _isItemQrcode;
    Button buttonCallPhone1, buttonCallPhone2;

    /**
     * Binds every view once, fills the static client and order data, and sets the first state of
     * the status and button views; onResume repeats the status-dependent part with fresh data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wosdetail);

        final TextView contactNameTextView = (TextView)findViewById(R.id.clientContactNameTextView);
        final TextView contactEmailTextView = (TextView)findViewById(R.id.clientContactEmail1TextView);
        final TextView clientPhone1TextView = (TextView)findViewById(R.id.clientPhone1TextView);
        final TextView clientPhone2TextView = (TextView)findViewById(R.id.clientPhone2TextView);
        final TextView wosObsTextView = (TextView)findViewById(R.id.wosObsTextView);
        final TextView wosInfoTextView = (TextView)findViewById(R.id.wosInfoTextView);
        final TextView wosIdTextView = (TextView)findViewById(R.id.wosIdTextView);
        final TextView clientNameTextView = (TextView)findViewById(R.id.clientNameTextView);
        final TextView clientTradeNameTextView = (TextView)findViewById(R.id.clientTradeNameTextView);
        final TextView statusDescriptionTextView = (TextView)findViewById(R.id.statusDescriptionTextView);
        final TextView startDateTextView = (TextView)findViewById(R.id.startDateTextView);
        final TextView endDateTextView = (TextView)findViewById(R.id.endDateTextView);
        final ImageView syncStatusImageView = (ImageView)findViewById(R.id.syncStatusImageView);
        final ProgressBar syncProgress = (ProgressBar)findViewById(R.id.syncProgress);
        final RelativeLayout clientAddressLayout = (RelativeLayout)findViewById(R.id.clientAddressLayout);
        final TextView clientAddressTextView = (TextView)findViewById(R.id.clientAddressTextView);
        final ImageView wosStatusImageView = (ImageView)findViewById(R.id.wosStatusImageView);
        final LinearLayout wosInfoLinearLayout = (LinearLayout)findViewById(R.id.wosInfoLinerLayout);
        final LinearLayout wosContactEmailLinearLayout = (LinearLayout)findViewById(R.id.wosContactEmail1LinerLayout);
        final LinearLayout wosObsLinearLayout = (LinearLayout)findViewById(R.id.wosObsLinerLayout);
        final LinearLayout wosContactNameLinearLayout = (LinearLayout)findViewById(R.id.wosContactNameLinerLayout);
        final RelativeLayout contactPhone1RelativeLayout = (RelativeLayout)findViewById(R.id.woscontactPhone1RelativeLayout);
        final RelativeLayout contactPhone2RelativeLayout = (RelativeLayout)findViewById(R.id.wosContactPhone2RelativeLayout);
        final Button buttonCheckin = (Button)findViewById(R.id.checkinButton);
        final Button buttonContinue = (Button)findViewById(R.id.continueButton);
        final Button qrcodeButton = (Button)findViewById(R.id.qrcodeButton);
        buttonCallPhone1 = (Button)findViewById(R.id.buttonCallPhone1);
        buttonCallPhone2 = (Button)findViewById(R.id.buttonCallPhone2);


        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and is treated as a
        // back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        // Location permission is requested here because checkinPressed and CheckinTask read the
        // location manager's current location, which stays null without it.
        UpdateLocationManager.getInstance(getApplicationContext()).requestLocationPermission(WOSDetailActivity.this,coordinatorLayout);

        final Intent intent = getIntent();
        // Missing extras fall back to 0, false and null; a 0 item id is also the value passed for
        // the order's root level.
        _wosId = intent.getLongExtra("com.alnozo.confirm821.WOS_ID", 0);
        _itemId = intent.getLongExtra("com.alnozo.confirm821.ITEM_ID", 0);
        _itemRootId = intent.getLongExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0);
        _isItemQrcode = intent.getBooleanExtra("com.alnozo.confirm821.ITEM_QR_CODE", false);
        _itemName = intent.getStringExtra("com.alnozo.confirm821.ITEM_NAME");
        _wos = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getWOSById(_wosId);
        // Title is "#id" when the description is empty, otherwise "#id - description"; for example
        // id 42 with description "Pump" gives "#42 - Pump".
        setTitle(_wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);

        final TextView priorityDescriptionTextView = (TextView)findViewById(R.id.priorityDescriptionTextView);
        // The label joins the priority number with a string resource looked up by the name
        // "priority_" plus that number, so priority 2 shows "2-" followed by the text of
        // priority_2.
        priorityDescriptionTextView.setText(String.valueOf(_wos.mPriority) + "-"+ Utils.getStringResourceByName(getApplicationContext(), "priority_"+_wos.mPriority));

        // Status comparisons ignore case; a cancelled order reuses the delayed icon, and an
        // unrecognised status hides the icon entirely.
        if(_wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheduled_status_));
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.CANCELLED)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delayed_status));
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_status));
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_executing_status));
        } else {
            wosStatusImageView.setVisibility(View.GONE);
        }
        // Info and observation text are rendered as HTML and their blocks are hidden when there is
        // no text to show.
        if(_wos.mInfo.isEmpty()){
            wosInfoLinearLayout.setVisibility(View.GONE);
        } else{
            wosInfoLinearLayout.setVisibility(View.VISIBLE);
            wosInfoTextView.setText(Html.fromHtml(_wos.mInfo));
        }
        if(_wos.mObs!=null && !_wos.mObs.isEmpty()){
            wosObsLinearLayout.setVisibility(View.VISIBLE);
            wosObsTextView.setText(Html.fromHtml(_wos.mObs));
        } else {
            wosObsLinearLayout.setVisibility(View.GONE);
        }
        wosIdTextView.setText(_wos.mDescription.isEmpty() ? "#"+_wos.mId : "#"+_wos.mId+" - "+ _wos.mDescription);
        if(_wos.mClientContactName!=null && !_wos.mClientContactName.isEmpty()){
            wosContactNameLinearLayout.setVisibility(View.VISIBLE);
            contactNameTextView.setText(Html.fromHtml(_wos.mClientContactName));
        } else {
            wosContactNameLinearLayout.setVisibility(View.GONE);
        }

        // Copied into final locals so the anonymous click listeners below can capture them.
        final String PHONENUMBER1_TOCALL = _wos.mClientPhone1;
        final String PHONENUMBER2_TOCALL = _wos.mClientPhone2;
        if(_wos.mClientPhone1!=null && !_wos.mClientPhone1.isEmpty()){
            contactPhone1RelativeLayout.setVisibility(View.VISIBLE);
            clientPhone1TextView.setText(Html.fromHtml(_wos.mClientPhone1));
            buttonCallPhone1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL dials without user confirmation and needs CALL_PHONE; if that is
                    // not granted, the permission is requested with code 1 and this click returns
                    // without calling.
                    Uri u = Uri.parse("tel:" + PHONENUMBER1_TOCALL  );
                    Intent i = new Intent(Intent.ACTION_CALL, u);
                    if (ActivityCompat.checkSelfPermission(WOSDetailActivity.this,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(WOSDetailActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                1);
                        return;
                    }
                    startActivity(i);
                }
            });
        } else{
            // Without a first phone number both its row and its call button are hidden.
            contactPhone1RelativeLayout.setVisibility(View.GONE);
            buttonCallPhone1.setVisibility(View.GONE);
        }
        if(_wos.mClientPhone2!=null && !_wos.mClientPhone2.isEmpty()){
            contactPhone2RelativeLayout.setVisibility(View.VISIBLE);
            clientPhone2TextView.setText(Html.fromHtml(_wos.mClientPhone2));
             buttonCallPhone2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the first phone button, using the second number and the same
                    // permission request code.
                    Uri u = Uri.parse("tel:" + PHONENUMBER2_TOCALL  );
                    Intent i = new Intent(Intent.ACTION_CALL, u);
                    if (ActivityCompat.checkSelfPermission(WOSDetailActivity.this,
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(WOSDetailActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                1);
                        return;
                    }
                    startActivity(i);
                }
            });
        } else{
            // Without a second phone number both its row and its call button are hidden.
            contactPhone2RelativeLayout.setVisibility(View.GONE);
            buttonCallPhone2.setVisibility(View.GONE);
        }
        if(_wos.mClientEmail!=null && !_wos.mClientEmail.isEmpty()){
            wosContactEmailLinearLayout.setVisibility(View.VISIBLE);
            contactEmailTextView.setText(Html.fromHtml(_wos.mClientEmail));
        } else {
            wosContactEmailLinearLayout.setVisibility(View.GONE);
        }

        clientNameTextView.setText(_wos.mClientName);
        clientTradeNameTextView.setText(_wos.mClientTradename);
        statusDescriptionTextView.setText(_wos.mStatusDescription);

        // Dates arrive as ISO-style local timestamps and are shown as day/month/year with hours
        // and minutes; both parses share one try, so if the start date fails the end date is not
        // set either.
        final SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final SimpleDateFormat sdfOut = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            startDateTextView.setText(sdfOut.format(sdfIn.parse(_wos.mStartDate)));
            endDateTextView.setText(sdfOut.format(sdfIn.parse(_wos.mEndDate)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Visibility depends only on mClientAddress, but the text shown is the composed
        // clientFullAddress().
        if(_wos.mClientAddress==null || _wos.mClientAddress.isEmpty()){
            clientAddressLayout.setVisibility(View.GONE);
        } else {
            clientAddressLayout.setVisibility(View.VISIBLE);
            clientAddressTextView.setText(_wos.clientFullAddress());
        }

        // Three sync states: not synced and syncing shows the spinner, not synced and idle shows
        // the alert icon, and synced shows the plain sync icon whatever mSyncing holds.
        if(!_wos.mSync && _wos.mSyncing){
            syncStatusImageView.setVisibility(View.GONE);
            syncProgress.setVisibility(View.VISIBLE);
        } else if(!_wos.mSync && !_wos.mSyncing) {
            syncStatusImageView.setVisibility(View.VISIBLE);
            syncProgress.setVisibility(View.GONE);
            syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_alert));
        } else {
            syncStatusImageView.setVisibility(View.VISIBLE);
            syncProgress.setVisibility(View.GONE);
            syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync));
        }
        // Button rules: complete hides all three, scheduled depends on the tolerance window,
        // executing shows only continue, and any other status leaves the layout's default
        // visibility.
        if(_wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)) {
            buttonCheckin.setVisibility(View.GONE);
            buttonContinue.setVisibility(View.GONE);
            qrcodeButton.setVisibility(View.GONE);
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)) {
            Date today = new Date();
            // A tolerance is set and the current time lies outside of it
            if((_wos.mToleranceBeforeMinutes != -1 || _wos.mToleranceAfterMinutes != -1) &&
                    (today.getTime() < _wos.mStartDateToleranceBeforeSeconds || today.getTime() > _wos.mStartDateToleranceAfterSeconds)){
                // Outside the window the icon switches to delayed and no action button remains;
                // the toast is shown only here, not in onResume.
                wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delayed_status));
                buttonCheckin.setVisibility(View.GONE);
                buttonContinue.setVisibility(View.GONE);
                qrcodeButton.setVisibility(View.GONE);

                Toast.makeText(this,"Não será possível executar esta OS. Está fora do período de tolerância.",Toast.LENGTH_LONG).show();
            } else{
                buttonCheckin.setVisibility(View.VISIBLE);
                buttonContinue.setVisibility(View.GONE);
                qrcodeButton.setVisibility(View.VISIBLE);
                // Opened for a QR item with check-in allowed, the check-in starts immediately
                // without a button press.
                if(_isItemQrcode)
                    checkinPressed(null);
            }
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING)){
            buttonCheckin.setVisibility(View.GONE);
            buttonContinue.setVisibility(View.VISIBLE);
            qrcodeButton.setVisibility(View.GONE);
            // For an executing order checkinPressed skips CheckinTask and only opens the item
            // screen.
            if(_isItemQrcode)
                checkinPressed(null);
        }

        // The floating button opens ItemActivity without any extras.
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ItemActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu contents come from menu_detail; onPrepareOptionsMenu then decides whether the
        // read-only entry is visible.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, read-only mode and summary are handled here; any other id goes to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        Intent i;
        if (id == R.id.action_readonlymode) {
            // Read-only mode opens the order's root level, item ids 0 and an empty root name, with
            // READONLYMODE set so ItemActivity can tell it apart from a check-in.
            i = new Intent(getApplicationContext(), ItemActivity.class);
            i.putExtra("com.alnozo.confirm821.WOS_ID", _wosId);
            i.putExtra("com.alnozo.confirm821.ITEM_NAME", _wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);
            i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "");
            i.putExtra("com.alnozo.confirm821.ITEM_ID", 0L);
            i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0L);
            i.putExtra("com.alnozo.confirm821.READONLYMODE", true);
        }
        else if (id == R.id.action_summary){
            // Summary needs only the order id.
            i = new Intent(getApplicationContext(), SummaryActivity.class);
            i.putExtra("com.alnozo.confirm821.WOS_ID", _wosId);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(i);


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item_readonlymode = menu.findItem(R.id.action_readonlymode);
        // Read-only browsing is offered only while the order is scheduled or executing; complete,
        // cancelled and unknown statuses hide it.
        if(_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING) || _wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)){
            item_readonlymode.setVisible(true);
        } else {
            item_readonlymode.setVisible(false);
        }
        return true;
    }

    /**
     * Reloads the order because CheckinTask and ItemActivity change it in the database; after a
     * check-in, returning here shows continue instead of check-in. Unlike onCreate, it shows no
     * tolerance toast and starts no automatic check-in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        _wos = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getWOSById(_wosId);

        final LinearLayout wosObsLinearLayout = (LinearLayout)findViewById(R.id.wosObsLinerLayout);
        final TextView wosObsTextView = (TextView)findViewById(R.id.wosObsTextView);
        final ImageView syncStatusImageView = (ImageView)findViewById(R.id.syncStatusImageView);
        final ProgressBar syncProgress = (ProgressBar)findViewById(R.id.syncProgress);
        final TextView statusDescriptionTextView = (TextView)findViewById(R.id.statusDescriptionTextView);
        final ImageView wosStatusImageView = (ImageView)findViewById(R.id.wosStatusImageView);
        final Button buttonCheckin = (Button)findViewById(R.id.checkinButton);
        final Button buttonContinue = (Button)findViewById(R.id.continueButton);
        final Button qrcodeButton = (Button)findViewById(R.id.qrcodeButton);

        if(_wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheduled_status_));
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.CANCELLED)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delayed_status));
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_status));
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING)){
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_executing_status));
        } else {
            wosStatusImageView.setVisibility(View.GONE);
        }

        if(_wos.mObs!=null && !_wos.mObs.isEmpty()){
            wosObsLinearLayout.setVisibility(View.VISIBLE);
            wosObsTextView.setText(Html.fromHtml(_wos.mObs));
        } else {
            wosObsLinearLayout.setVisibility(View.GONE);
        }
        statusDescriptionTextView.setText(_wos.mStatusDescription);
        if(!_wos.mSync && _wos.mSyncing){
            syncStatusImageView.setVisibility(View.GONE);
            syncProgress.setVisibility(View.VISIBLE);
        } else if(!_wos.mSync && !_wos.mSyncing) {
            syncStatusImageView.setVisibility(View.VISIBLE);
            syncProgress.setVisibility(View.GONE);
            syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_alert));
        } else {
            syncStatusImageView.setVisibility(View.VISIBLE);
            syncProgress.setVisibility(View.GONE);
            syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync));
        }
        if(_wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)) {
            buttonCheckin.setVisibility(View.GONE);
            buttonContinue.setVisibility(View.GONE);
            qrcodeButton.setVisibility(View.GONE);
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)) {
            Date today = new Date();
            // A tolerance is set and the current time lies outside of it
            if((_wos.mToleranceBeforeMinutes != -1 || _wos.mToleranceAfterMinutes != -1) &&
                    (today.getTime() < _wos.mStartDateToleranceBeforeSeconds || today.getTime() > _wos.mStartDateToleranceAfterSeconds)){
                wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delayed_status));
                buttonCheckin.setVisibility(View.GONE);
                buttonContinue.setVisibility(View.GONE);
                qrcodeButton.setVisibility(View.GONE);
            } else{
                buttonCheckin.setVisibility(View.VISIBLE);
                buttonContinue.setVisibility(View.GONE);
                qrcodeButton.setVisibility(View.VISIBLE);
            }
        } else if(_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING)){
            buttonCheckin.setVisibility(View.GONE);
            buttonContinue.setVisibility(View.VISIBLE);
            qrcodeButton.setVisibility(View.GONE);
        }
        // The station row carries the device token status that decides which dialog, if any,
        // appears.
        final DBAdapter dbAdapter = DBManager.getInstance().getTasksDbAdapter(getApplicationContext());
        final Station station = dbAdapter.getStation();
        // An invalid token only gets an informational dialog; OK dismisses it and nothing else
        // changes here.
        if(station.mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_INVALID){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atenção");
            builder.setMessage("Você fez o login em outro dispositivo, os dados coletados não sincronizados deste dispositivo serão descartados.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        }
        else if (station.mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_EXPIRED){
            // An expired token is handled only when a connection exists; otherwise onResume ends
            // here and the user gets no prompt.
            if(!Utils.checkConnection(getApplicationContext(), false))
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            // Not cancelable, so the dialog can only be left through the confirm button, which
            // always starts a login attempt.
            builder.setCancelable(false);
            final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
            ((EditText)dialogview.findViewById(R.id.username)).setText(station.mUserName);
            builder.setView(dialogview)
                    .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final EditText editTextPassword = (EditText)dialogview.findViewById(R.id.password);
                            // The login URL is built from the stored domain's host and port;
                            // UserLoginTask reopens this dialog on failure, so the prompt repeats
                            // until a login succeeds.
                            new UserLoginTask(station.mUserName,editTextPassword.getText().toString()).execute("https://" + dbAdapter.getDomain().mHost + ":" + dbAdapter.getDomain().mPort + "/c8/v1/login");
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the barcode request code is handled; results for any other request are ignored.
        if (requestCode == Utils.RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scan result travels in the "Barcode" extra; only its displayValue is
                    // used, as the key BarcodeTask looks up.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // Runs on the thread pool so the lookup does not wait behind other AsyncTasks
                    // on the default serial executor.
                    new BarcodeTask(barcode.displayValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Log.d("FieldApp", "Barcode read: " + barcode.displayValue);
                } else {
                    // A success code with null data is only logged and no toast appears.
                    Log.d("FieldApp", "No barcode captured, intent data is null");
                }
            } else {
                // Any result other than success shows the barcode error toast.
                Toast.makeText(getApplicationContext(),getString(R.string.barcode_error),Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Three paths: no known location asks whether to go on, a distance over the threshold asks the
     * same, and otherwise check-in proceeds at once. Each path that proceeds opens ItemActivity
     * the same way.
     */
    public void checkinPressed(View view) {
        boolean outOfPlace = false;
        if(UpdateLocationManager.getInstance(getApplicationContext()).mCurrentLocation!=null){
            // Utils.getDistance takes the client's latitude and longitude first and the device's
            // second; a result above 0.5, in its own units, counts as out of place.
            double distance = Utils.getDistance(_wos.mClientLatitude, _wos.mClientLongitude, UpdateLocationManager.getInstance(getApplicationContext()).mCurrentLocation.getLatitude(), UpdateLocationManager.getInstance(getApplicationContext()).mCurrentLocation.getLongitude());
            if(distance > 0.5)
                outOfPlace = true;
        } else {
            // No location fix gets a dialog with the no-GPS title and the out-of-place message;
            // confirming continues exactly like the direct path.
            String alertMsg = getString(R.string.alert_out_of_place_msg);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_no_gps_title);
            builder.setMessage(alertMsg);
            builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id)
                {
                   dialog.dismiss();
                   // CheckinTask runs only when the order is not already executing, so continuing
                   // an executing order sends no second check-in log.
                   if(!_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING))
                       new CheckinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/checkin/wos/" + _wosId);
                    Intent i = new Intent(getApplicationContext(), ItemActivity.class);
                    i.putExtra("com.alnozo.confirm821.WOS_ID", _wosId);
                    // In QR mode the scanned item and its root are passed, with the order's title
                    // as the root name; otherwise ItemActivity opens at the order's root with ids
                    // 0.
                    if(_isItemQrcode){
                        i.putExtra("com.alnozo.confirm821.ITEM_NAME", _itemName);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", _wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);
                        i.putExtra("com.alnozo.confirm821.ITEM_ID", _itemId);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", _itemRootId);
                        i.putExtra("com.alnozo.confirm821.ITEM_QR_CODE", true);
                    } else {
                        i.putExtra("com.alnozo.confirm821.ITEM_NAME", _wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "");
                        i.putExtra("com.alnozo.confirm821.ITEM_ID", 0L);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0L);
                    }
                    startActivity(i);
                    // In QR mode this screen closes once the item screen starts, so it does not
                    // remain in the back stack.
                    if (_isItemQrcode)
                        finish();
                }
            });
            builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id)
                {
                    // Declining in QR mode also closes the screen; otherwise the dialog closes and
                    // the screen stays.
                    if(_isItemQrcode)
                        finish();
                }
            });

            builder.create().show();
            return;
        }
        // Same confirmation flow as the no-location case, with the out-of-place title instead.
        if(outOfPlace){
            String alertMsg = getString(R.string.alert_out_of_place_msg);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_out_of_place_title);
            builder.setMessage(alertMsg);
            builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id)
                {
                    dialog.dismiss();
                    if(!_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING))
                        new CheckinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/checkin/wos/" + _wosId);
                    Intent i = new Intent(getApplicationContext(), ItemActivity.class);
                    i.putExtra("com.alnozo.confirm821.WOS_ID", _wosId);
                    if(_isItemQrcode){
                        i.putExtra("com.alnozo.confirm821.ITEM_NAME", _itemName);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", _wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);
                        i.putExtra("com.alnozo.confirm821.ITEM_ID", _itemId);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", _itemRootId);
                        i.putExtra("com.alnozo.confirm821.ITEM_QR_CODE", true);
                    } else {
                        i.putExtra("com.alnozo.confirm821.ITEM_NAME", _wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "");
                        i.putExtra("com.alnozo.confirm821.ITEM_ID", 0L);
                        i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0L);
                    }
                    startActivity(i);
                    if (_isItemQrcode)
                        finish();
                }
            });
            builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id)
                {
                    if(_isItemQrcode)
                        finish();
                }
            });

            builder.create().show();
        }
        else{
            // Within range the check-in proceeds with no dialog, with the same executing check and
            // extras as the dialog paths.
            if(!_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING))
                new CheckinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/checkin/wos/" + _wosId);
            Intent i = new Intent(getApplicationContext(), ItemActivity.class);
            i.putExtra("com.alnozo.confirm821.WOS_ID", _wosId);
            if(_isItemQrcode){
                i.putExtra("com.alnozo.confirm821.ITEM_NAME", _itemName);
                i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", _wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);
                i.putExtra("com.alnozo.confirm821.ITEM_ID", _itemId);
                i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", _itemRootId);
                i.putExtra("com.alnozo.confirm821.ITEM_QR_CODE", true);
            } else {
                i.putExtra("com.alnozo.confirm821.ITEM_NAME", _wos.mDescription.isEmpty() ? "#"+_wosId : "#"+_wosId+" - "+ _wos.mDescription);
                i.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "");
                i.putExtra("com.alnozo.confirm821.ITEM_ID", 0L);
                i.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0L);
            }
            startActivity(i);
            if (_isItemQrcode)
                finish();
        }
    }

    public void qrCodePressed(View view) {
        // BarcodeCaptureActivity gets autofocus on, flash off and AutoChoice on; its result
        // arrives in onActivityResult under RC_BARCODE_CAPTURE.
        Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus",true);
        intent.putExtra("UseFlash",false);
        intent.putExtra("AutoChoice",true);


        startActivityForResult(intent, Utils.RC_BARCODE_CAPTURE);
    }


    public void showMapPressed(View view) {
        // Builds a geo URI centred on the client with a labelled query; Uri.encode leaves
        // parentheses as they are, so they are escaped by hand because the label is delimited by
        // them. For example "A (B)" becomes "A%20%28B%29".
        Uri gmmIntentUri = Uri.parse("geo:"+ String.valueOf(_wos.mClientLatitude)+","+String.valueOf(_wos.mClientLongitude)+"?q="+ String.valueOf(_wos.mClientLatitude)+","+String.valueOf(_wos.mClientLongitude)+"("+Uri.encode(_wos.mClientName).replace("(", "%28").replace(")", "%29")+")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    /**
     * Sends a check-in device log for the order and then marks the order executing in the local
     * database; the log is kept locally whenever it could not be delivered.
     */
    private class CheckinTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute(){
            // The connection check here is made with true; doInBackground checks again with false
            // before deciding whether to send.
            Utils.checkConnection(getApplicationContext(),true);
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            final Context contextApp = getApplicationContext();

            double lat = 0;
            double lon = 0;
            // Without a current location the log carries latitude and longitude 0.
            if (UpdateLocationManager.getInstance(getApplicationContext()).mCurrentLocation != null) {
                lat = UpdateLocationManager.getInstance(getApplicationContext()).mCurrentLocation.getLatitude();
                lon =  UpdateLocationManager.getInstance(getApplicationContext()).mCurrentLocation.getLongitude();
            }
            final HTTPHelper httpHelper = new HTTPHelper(contextApp, args[0]);

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without registering anything.
            Intent batteryStatus = registerReceiver(null, ifilter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Battery share is level over scale, for example 45 / 100 = 0.45, stored below as the
            // rounded percentage 45.
            float batteryPct = level / (float)scale;
            DeviceLog deviceLog = new DeviceLog();
            deviceLog.mWosId = _wosId;
            deviceLog.mType = DeviceLogType.CHECKIN;
            deviceLog.mLatitude = lat;
            deviceLog.mLongitude = lon;
            deviceLog.mBattery = Math.round(batteryPct*100);
            // The version reported is the literal in this line, not a value read from the package.
            deviceLog.mAppVersion = "2.0.1";
            deviceLog.mNetwork = Utils.getNetworkType(getApplicationContext());

            try {
                final DBAdapter dbAdapter;
                // When connected the log is sent by PUT; a null response or a JSON body with
                // error_code stores it locally, and any other response stores nothing. Without a
                // connection it is stored directly.
                if(Utils.checkConnection(getApplicationContext(),false)){
                    final String response = httpHelper.makePutRequest(new MessageSerialize(getApplicationContext()).deviceLogToJson(deviceLog));
                    if(response == null) {
                        dbAdapter = DBManager.getInstance().getTasksDbAdapter(getApplicationContext());
                        dbAdapter.createDeviceLog(deviceLog);
                    } else {
                        final JSONObject jsonresponse = new JSONObject(response);
                        if(jsonresponse.has("error_code")){
                            dbAdapter = DBManager.getInstance().getTasksDbAdapter(getApplicationContext());
                            dbAdapter.createDeviceLog(deviceLog);
                        }
                    }
                } else {
                    dbAdapter = DBManager.getInstance().getTasksDbAdapter(getApplicationContext());
                    dbAdapter.createDeviceLog(deviceLog);
                }
                // Every path that throws no exception marks the order executing, whether or not
                // the server accepted the log.
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSStatus(_wosId, WOSStatus.EXECUTING);
            } catch (final JSONException e) {
                e.printStackTrace();
                // An answer that is not JSON: queued for the next sync, as a refused check-in
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).createDeviceLog(deviceLog);
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSStatus(_wosId, WOSStatus.EXECUTING);
            }
            // Always reports true, and onPostExecute does nothing with it; the screen learns of
            // the new status only on its next onResume.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isCheckin) {
        }

    }

    /**
     * Looks up the scanned code among this order's items and, on a match, continues into check-in
     * for that item.
     */
    private class BarcodeTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pDialog;
        private String _barCode;

        public BarcodeTask(String barCode){
            _barCode = barCode;
        }

        @Override
        protected void onPreExecute() {

            // The spinner cannot be dismissed by the user and is closed in onPostExecute.
            pDialog = new ProgressDialog(WOSDetailActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Procurando item");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isBarCodeValid = false;
            Cursor itemCursor;
            final DBAdapter dbAdapter = DBManager.getInstance().getTasksDbAdapter(getApplicationContext());
            // The query is scoped to the current order id, so a code that belongs to another order
            // is treated as not found.
            itemCursor = dbAdapter.fetchItemByQrCode(_wosId, _barCode);
            if(itemCursor != null && itemCursor.getCount() > 0){
                // Reads the row at the cursor's position as fetchItemByQrCode returns it and
                // writes the shared item fields that checkinPressed later puts into the
                // ItemActivity extras.
                _itemId = itemCursor.getLong(itemCursor.getColumnIndex("item_id"));
                _itemRootId = itemCursor.getLong(itemCursor.getColumnIndex("root_id"));
                _itemName = itemCursor.getString(itemCursor.getColumnIndex("name"));
                isBarCodeValid = true;
            }
            // The cursor is closed on every path where one was returned, including an empty
            // result.
            if (itemCursor != null)
                itemCursor.close();
            return isBarCodeValid;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            pDialog.dismiss();
            // On a match QR mode is switched on before checkinPressed runs, so the item fields are
            // passed on and the screen finishes afterwards.
            if(success){
                _isItemQrcode = true;
                checkinPressed(null);
            } else{
                Toast.makeText(getApplicationContext(),"Código não encontrado",Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Logs in again with the stored user name and a new password and, on success, saves the
     * returned device token on the station.
     */
    public class UserLoginTask extends AsyncTask<String, Void, Boolean> {

        private final String mUser;
        private final String mPassword;
        private boolean mNetworkError = false;

        UserLoginTask(String user, String password) {
            mUser = user;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            JSONObject jsonCredentials = new JSONObject();
            try {
                jsonCredentials.put("username", mUser);
                // The password is sent as its MD5 hash produced by Utils.md5, not as typed.
                jsonCredentials.put("password",Utils.md5(mPassword));

                final HTTPHelper httpHelper = new HTTPHelper(WOSDetailActivity.this, args[0]);
                final String response = httpHelper.makePostRequest(jsonCredentials.toString());
                // A null response is treated as a network failure, which changes the error shown
                // in onPostExecute.
                if(response == null) {
                    mNetworkError = true;
                    return false;
                }
                final JSONObject jsonresponse = new JSONObject(response);
                // A body carrying error_code is a refused login and leaves mNetworkError false, so
                // the incorrect-password message appears.
                if(jsonresponse.has("error_code")){
                    return false;
                }

                // Only a response without error_code reaches here, and its device_token replaces
                // the stored token.
                final String deviceToken = jsonresponse.getString("device_token");
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationToken(deviceToken);

                return true;
            } catch (final JSONException e) {
                // An answer that is not JSON is no verdict on the password
                mNetworkError = true;
                Log.d("FieldApp", String.valueOf(e.getLocalizedMessage()));
                return false;
            } catch (final Exception e) {
                Log.d("FieldApp", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Success shows nothing; failure rebuilds the same non-cancelable dialog with an error
            // on the password field, so the prompt returns until a login succeeds.
            if (!success) {
                final Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
                AlertDialog.Builder builder = new AlertDialog.Builder(WOSDetailActivity.this);
                LayoutInflater inflater = WOSDetailActivity.this.getLayoutInflater();
                builder.setCancelable(false);
                final View dialogview = inflater.inflate(R.layout.dialog_signin, null);
                ((EditText) dialogview.findViewById(R.id.username)).setText(station.mUserName);
                EditText edittextPassword = ((EditText) dialogview.findViewById(R.id.password));
                // The error text is the no-connection message after a network failure or
                // unparseable answer, and the incorrect-password message otherwise.
                edittextPassword.setError(getString(mNetworkError ? R.string.no_network_connection_toast : R.string.error_incorrect_password));
                edittextPassword.requestFocus();
                builder.setView(dialogview)
                        .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                final EditText editTextPassword = (EditText) dialogview.findViewById(R.id.password);
                                // Each retry builds the login URL again from the stored domain and
                                // starts a new task instance, since an AsyncTask runs only once.
                                new UserLoginTask(station.mUserName, editTextPassword.getText().toString()).execute("https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login");
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Logs the device out: sends a PUT with no body to the given URL, marks the station logged out
     * locally, then switches to the login screen.
     */
    private class SyncLogout extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(WOSDetailActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Saindo...");
            pDialog.setCancelable(false);
            pDialog.show();


        }

        @Override
        protected Boolean doInBackground(String... args) {
            final Context contextApp = getApplicationContext();

            final HTTPHelper httpHelper = new HTTPHelper(contextApp, args[0]);



            // The response is not examined; the station is marked logged out even when the request
            // fails.
            httpHelper.makePutRequest(null);
            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationLoogedOut(true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isLoggedOut) {
            pDialog.dismiss();
            // After the spinner closes the login screen opens and this activity finishes.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        }

    }
}

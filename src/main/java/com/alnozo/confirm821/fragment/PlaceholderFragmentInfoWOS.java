/*
 * Shows the full detail of one work order and offers buttons that dial a client phone or open a
 * map. The detail covers number and description, client names, priority, status icon, start and
 * end dates, address, contact name, two phones, e-mail and sync state. onCreateView loads the
 * order once into _wos, then fills each section and hides any whose source value is null or empty.
 * The phone and map buttons get click listeners that build Android intents from the loaded values.
 * Dialing first checks the CALL_PHONE permission.
 */
package com.alnozo.confirm821.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.dao.WOSStatus;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A placeholder fragment containing a simple view.
 */
public final class PlaceholderFragmentInfoWOS extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * These are the same key strings as in the other two fragments. PlaceholderFragmentItemList
     * reads its arguments through these constants, so changing a value here breaks its lookup.
     */
    public static final String ARG_SECTION_WOS_ID = "wos_id";
    public static final String ARG_SECTION_ITEM_ID = "item_id";
    public static final String ARG_SECTION_ITEM_NAME = "item_name";
    public static final String ARG_SECTION_ITEM_ROOT_ID = "item_root_id";
    public static final String ARG_SECTION_READ_ONLY_MODE = "read_only_mode";

    private long _section_number;
    private long _wosId;
    private long _itemId;
    private String _itemName;
    private long _itemRootId;
    private boolean _isReadOnlyMode;

    /**
     * Loaded in onCreateView and kept as a field so the map button listener can read the
     * coordinates and client name when it is clicked.
     */
    private WOS _wos;

    public PlaceholderFragmentInfoWOS() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recupera os argumentos enviados.
        Bundle args = getArguments();
        // Arguments are read with PlaceholderFragmentItemList's keys, which hold the same strings
        // as this class's.
        this._section_number = args.getInt(PlaceholderFragmentItemList.ARG_SECTION_NUMBER);
        this._wosId = args.getLong(PlaceholderFragmentItemList.ARG_SECTION_WOS_ID);
        this._itemId = args.getLong(PlaceholderFragmentItemList.ARG_SECTION_ITEM_ID);
        this._itemName = args.getString(PlaceholderFragmentItemList.ARG_SECTION_ITEM_NAME);
        this._itemRootId = args.getLong(PlaceholderFragmentItemList.ARG_SECTION_ITEM_ROOT_ID);

        // Recupera o fragment layout.
        View rootView = inflater.inflate(R.layout.fragment_placeholder_fragment_info_wo, container, false);

        // recupera os dados da tarefa.
        _wos = DBManager.getInstance().getTasksDbAdapter(getContext()).getWOSById(_wosId);

        TextView clientContactEmail1TextView;
        TextView clientContactNameTextView;
        TextView wosInfoTextView;
        TextView clientPhone1TextView;
        TextView wosIdTextView;
        TextView clientNameTextView;
        TextView clientTradeNameTextView;
        TextView statusDescriptionTextView;
        TextView clientPhone2TextView;
        TextView startDateTextView;
        TextView endDateTextView;
        TextView clientAddressTextView;
        ImageView syncStatusImageView;
        ImageView wosStatusImageView;
        ProgressBar syncProgressBar;
        RelativeLayout clientAddressLayout;
        RelativeLayout wosContactPhone2Layout;
        RelativeLayout wosContactPhone1Layout;
        LinearLayout wosInfoLayout;
        LinearLayout wosContactNameLayout;
        LinearLayout wosContactEmail1Layout;
        Button showMapButton;
        Button callPhone1Button;
        Button callPhone2Button;

        clientContactEmail1TextView = (TextView) rootView.findViewById(R.id.clientContactEmail1TextView);
        clientContactNameTextView = (TextView) rootView.findViewById(R.id.clientContactNameTextView);
        wosInfoTextView = (TextView) rootView.findViewById(R.id.wosInfoTextView);
        clientPhone1TextView = (TextView) rootView.findViewById(R.id.clientPhone1TextView);
        wosIdTextView = (TextView) rootView.findViewById(R.id.wosIdTextView);
        clientNameTextView = (TextView) rootView.findViewById(R.id.clientNameTextView);
        clientTradeNameTextView = (TextView) rootView.findViewById(R.id.clientTradeNameTextView);
        statusDescriptionTextView = (TextView) rootView.findViewById(R.id.statusDescriptionTextView);
        clientPhone2TextView = (TextView) rootView.findViewById(R.id.clientPhone2TextView);
        startDateTextView = (TextView) rootView.findViewById(R.id.startDateTextView);
        endDateTextView = (TextView) rootView.findViewById(R.id.endDateTextView);
        syncProgressBar = (ProgressBar) rootView.findViewById(R.id.syncProgress);
        syncStatusImageView = (ImageView) rootView.findViewById(R.id.syncStatusImageView);
        clientAddressLayout = (RelativeLayout) rootView.findViewById(R.id.clientAddressLayout);
        wosContactPhone2Layout = (RelativeLayout) rootView.findViewById(R.id.wosContactPhone2RelativeLayout);
        wosContactPhone1Layout = (RelativeLayout) rootView.findViewById(R.id.woscontactPhone1RelativeLayout);
        clientAddressTextView = (TextView) rootView.findViewById(R.id.clientAddressTextView);
        wosStatusImageView = (ImageView) rootView.findViewById(R.id.wosStatusImageView);
        wosInfoLayout = (LinearLayout) rootView.findViewById(R.id.wosInfoLinerLayout);
        wosContactNameLayout = (LinearLayout) rootView.findViewById(R.id.wosContactNameLinerLayout);
        wosContactEmail1Layout = (LinearLayout) rootView.findViewById(R.id.wosContactEmail1LinerLayout);
        showMapButton = (Button) rootView.findViewById(R.id.showMapButton);
        callPhone1Button = (Button) rootView.findViewById(R.id.buttonCallPhone1);
        callPhone2Button = (Button) rootView.findViewById(R.id.buttonCallPhone2);

        TextView priorityDescriptionTextView;
        priorityDescriptionTextView = (TextView) rootView.findViewById(R.id.priorityDescriptionTextView);
        // The priority text is the number, a dash, and the string resource named "priority_" plus
        // that number. For example, priority 3 shows "3-" followed by the text found for the name
        // priority_3.
        priorityDescriptionTextView.setText(_wos.mPriority + "-" + Utils.getStringResourceByName(getContext(), "priority_" + _wos.mPriority));

        // define o status da tarefa.
        if (_wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)) {
            // Status is compared case-insensitively against the WOSStatus constants, and a
            // cancelled order gets the delayed icon. A status matching none of the four hides the
            // icon entirely.
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_scheduled_status_));
        } else if (_wos.mStatus.equalsIgnoreCase(WOSStatus.CANCELLED)) {
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delayed_status));
        } else if (_wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)) {
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_status));
        } else if (_wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING)) {
            wosStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_executing_status));
        } else {
            wosStatusImageView.setVisibility(View.GONE);
        }

        // verifica se existe um mensagem para a os.
        if (_wos.mInfo.isEmpty()) {
            // The info message is optional; when present it is rendered as HTML.
            wosInfoLayout.setVisibility(View.GONE);
        } else {
            wosInfoLayout.setVisibility(View.VISIBLE);
            wosInfoTextView.setText(Html.fromHtml(_wos.mInfo));
        }

        if (_wos.mDescription.isEmpty()) {
            // Uses the same "#id" or "#id - description" label as the local info fragment.
            wosIdTextView.setText("#" + _wos.mId);
        } else {
            wosIdTextView.setText("#" + _wos.mId + " - " + _wos.mDescription);
        }

        clientNameTextView.setText(_wos.mClientName);
        clientTradeNameTextView.setText(_wos.mClientTradename);
        statusDescriptionTextView.setText(_wos.mStatusDescription);

        // inFormat expects the stored form: date, a literal T, then time with seconds. outFormat
        // shows day/month/year and hours:minutes. Both use the device's default locale and time
        // zone.
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        // Start and end share one try block. If the start date fails to parse, the end date is
        // skipped too and both keep the layout's text. An unparseable end date leaves only the end
        // unset, and the error is only printed.
        try {
            startDateTextView.setText(outFormat.format(inFormat.parse(_wos.mStartDate)));
            endDateTextView.setText(outFormat.format(inFormat.parse(_wos.mEndDate)));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // endereço do cliente.
        if (_wos.mClientAddress == null || _wos.mClientAddress.isEmpty()) {
            // Visibility is decided by the address field alone, but the text shown is whatever
            // clientFullAddress() returns for the record.
            clientAddressLayout.setVisibility(View.GONE);
        } else {
            clientAddressLayout.setVisibility(View.VISIBLE);
            clientAddressTextView.setText(_wos.clientFullAddress());
        }

        // nome do contato no cliente.
        if (_wos.mClientContactName == null
                || (_wos.mClientContactName != null && _wos.mClientContactName.isEmpty())) {
            // A null or empty contact name hides the section; otherwise the name is rendered as
            // HTML.
            wosContactNameLayout.setVisibility(View.GONE);
        } else {
            wosContactNameLayout.setVisibility(View.VISIBLE);
            clientContactNameTextView.setText(Html.fromHtml(_wos.mClientContactName));
        }

        // telefone 1
        final String PHONENUMBER1_TOCALL = _wos.mClientPhone1;
        // The numbers are copied into final locals so the anonymous click listeners below can
        // capture them.
        final String PHONENUMBER2_TOCALL = _wos.mClientPhone2;

        if (_wos.mClientPhone1 == null || (_wos.mClientPhone1 != null && _wos.mClientPhone1.isEmpty())) {
            // With no number, both the row and its call button are hidden and no listener is
            // attached.
            wosContactPhone1Layout.setVisibility(View.GONE);
            callPhone1Button.setVisibility(View.GONE);
        } else {
            wosContactPhone1Layout.setVisibility(View.VISIBLE);
            clientPhone1TextView.setText(Html.fromHtml(_wos.mClientPhone1));
            callPhone1Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a tel: URI from the stored number exactly as it is. ACTION_CALL
                    // places the call directly rather than opening the dialer with the number
                    // filled in.
                    Uri number = Uri.parse("tel:" + PHONENUMBER1_TOCALL);
                    Intent callIntent = new Intent(Intent.ACTION_CALL, number);

                    // solicita a permissão de chamada caso ainda não tenha sido concedida.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        // Without CALL_PHONE, the click only asks for the permission (request code
                        // 1) and returns. The user must tap again after granting it to place the
                        // call.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                        return;
                    }

                    startActivity(callIntent);
                }
            });
        }

        // telefone 2
        if (_wos.mClientPhone2 == null || (_wos.mClientPhone2 != null && _wos.mClientPhone2.isEmpty())) {
            // Applies the same rules as phone 1 to the second number.
            wosContactPhone2Layout.setVisibility(View.GONE);
            callPhone2Button.setVisibility(View.GONE);
        } else {
            wosContactPhone2Layout.setVisibility(View.VISIBLE);
            clientPhone2TextView.setText(Html.fromHtml(_wos.mClientPhone2));
            callPhone2Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri number = Uri.parse("tel:" + PHONENUMBER2_TOCALL);
                    Intent callIntent = new Intent(Intent.ACTION_CALL, number);

                    // solicita a permissão de chamada caso ainda não tenha sido concedida.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                        return;
                    }

                    startActivity(callIntent);
                }
            });
        }


        // e-mail
        if (_wos.mClientEmail == null || (_wos.mClientEmail != null && _wos.mClientEmail.isEmpty())) {
            // The e-mail is optional and is rendered as HTML when present.
            wosContactEmail1Layout.setVisibility(View.GONE);
        } else {
            wosContactEmail1Layout.setVisibility(View.VISIBLE);
            clientContactEmail1TextView.setText(Html.fromHtml(_wos.mClientEmail));
        }

        // verifica o status de sincronização da tarefa.
        if (_wos.mSync == false && _wos.mSyncing == true) {

            // There are three sync states. Unsynced while a sync is running shows the spinner, and
            // synced shows the sync icon. Anything else, meaning unsynced and not syncing, shows
            // the alert icon.
            syncStatusImageView.setVisibility(View.GONE);
            syncProgressBar.setVisibility(View.VISIBLE);

        } else if (_wos.mSync == true) {

            syncStatusImageView.setVisibility(View.VISIBLE);
            syncProgressBar.setVisibility(View.GONE);
            syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync));
        } else {

            syncStatusImageView.setVisibility(View.VISIBLE);
            syncProgressBar.setVisibility(View.GONE);
            syncStatusImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_sync_alert));
        }

        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a geo URI centred on the client's coordinates with a labelled query. For
                // example, latitude 1.5, longitude 2.5 and client "Store" give
                // "geo:1.5,2.5?q=1.5,2.5(Store)". It reads _wos at click time and hands the view
                // intent to whichever app resolves it.
                Uri gmmIntentUri = Uri.parse("geo:" + String.valueOf(_wos.mClientLatitude)
                        + "," + String.valueOf(_wos.mClientLongitude) + "?q=" + String.valueOf(_wos.mClientLatitude)
                        + "," + String.valueOf(_wos.mClientLongitude) + "(" + _wos.mClientName + ")");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });

        return rootView;
    }
}

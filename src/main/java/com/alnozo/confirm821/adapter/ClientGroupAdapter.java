/*
 * Shows client groups as an expandable list whose children are the work orders of each group. The
 * group cursor supplies the group rows. For each group, getChildrenCursor asks the tasks database
 * adapter for that group's work orders by client_group_id, and bindChildView fills each work-order
 * row. The status and sync indicators of a child come from a WOS loaded from the database by id on
 * every bind, while the title, priority, status text and dates come from the child cursor's
 * columns. Start and end dates are converted from the stored pattern into a day/month/year display
 * form.
 */
package com.alnozo.confirm821.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.dao.WOSStatus;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Expandable list of client groups, each showing its work orders as children.
 */
public final class ClientGroupAdapter extends CursorTreeAdapter {
    private LayoutInflater mInflater;
    /**
     * Kept because getChildrenCursor receives no Context, yet it needs one to reach the tasks
     * database adapter.
     */
    private Context _context;

    public ClientGroupAdapter(Cursor c, Context context) {
        super(c, context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

        TextView lblClientName = (TextView)view.findViewById(R.id.clientNameTextView);
        TextView lblTradeName = (TextView)view.findViewById(R.id.clientTradeNameTextView);

        String clientGroupName = cursor.getString(cursor.getColumnIndex("client_group_name"));
        String clientGroupTradename = cursor.getString(cursor.getColumnIndex("client_group_tradename"));
        String clientGroupAddress = cursor.getString(cursor.getColumnIndex("client_group_address"));
        String clientGroupAddressComplement = cursor.getString(cursor.getColumnIndex("client_group_address_complement"));
        String clientGroupAddressNumber = cursor.getString(cursor.getColumnIndex("client_group_address_number"));
        String clientGroupDistrict = cursor.getString(cursor.getColumnIndex("client_group_district"));
        String clientGroupCity = cursor.getString(cursor.getColumnIndex("client_group_city"));
        String clientGroupState = cursor.getString(cursor.getColumnIndex("client_group_state"));

        // Null parts are skipped. For example, address "Rua A", number "10", district null, city
        // "X" and state "SP" give "Rua A, 10, X - SP".
        String clientAddress = clientGroupAddress;
        if(clientGroupAddressNumber != null)
            clientAddress += ", " + clientGroupAddressNumber;
        if(clientGroupDistrict != null)
            clientAddress += ", " + clientGroupDistrict;
        if(clientGroupCity != null)
            clientAddress += ", " + clientGroupCity;
        if(clientGroupState != null)
            clientAddress += " - " + clientGroupState;

        lblClientName.setText(clientGroupName);
        lblTradeName.setText(clientGroupTradename);

    }

    @Override
    protected void bindChildView(View convertView, final Context context, Cursor cursor, boolean isLastChild) {
        // Taken once per bind, so the tolerance check below compares against a single instant.
        Date now = new Date();

        TextView lblWOSId = (TextView)convertView.findViewById(R.id.wosIdTextView);
        TextView lblStatusDescription = (TextView)convertView.findViewById(R.id.statusDescriptionTextView);
        TextView lblStartDate = (TextView)convertView.findViewById(R.id.startDateTextView);
        TextView lblEndDate = (TextView)convertView.findViewById(R.id.endDateTextView);
        ImageView imvSyncStatus = (ImageView)convertView.findViewById(R.id.syncStatusImageView);
        ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.syncProgress);
        ImageView imvStatus = (ImageView)convertView.findViewById(R.id.wosStatusImageView);
        TextView lblPriority = (TextView)convertView.findViewById(R.id.priorityDescriptionTextView);

        final long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
        final String wosDescription = cursor.getString(cursor.getColumnIndex("description"));
        final String wosStatusDescription = cursor.getString(cursor.getColumnIndex("status_description"));
        final String wosStartDate = cursor.getString(cursor.getColumnIndex("start_date"));
        final String wosEndDate = cursor.getString(cursor.getColumnIndex("end_date"));
        // The stored before/after values are the window bounds; the minute columns only tell
        // whether any tolerance is configured.
        long wosStartDateToleranceBeforeSeconds = cursor.getLong(cursor.getColumnIndex("start_date_tolerance_before_seconds"));
        long wosStartDateToleranceAfterSeconds = cursor.getLong(cursor.getColumnIndex("start_date_tolerance_after_seconds"));
        long timeToleranceBeforeMinutes = cursor.getLong(cursor.getColumnIndex("tolerance_before_minutes"));
        long timeToleranceAfterMinutes = cursor.getLong(cursor.getColumnIndex("tolerance_after_minutes"));
        final int wosPriority = cursor.getInt(cursor.getColumnIndex("priority"));

        // The status and sync flags come from this record, not from the cursor, so each bind also
        // makes a database lookup.
        WOS wos = DBManager.getInstance().getTasksDbAdapter(context).getWOSById(wosId);

        imvStatus.setVisibility(View.VISIBLE);
        // Statuses are matched case-insensitively in this order. CANCELLED reuses the delayed
        // icon, and any status not listed here hides the status icon.
        if(wos.mStatus.equalsIgnoreCase(WOSStatus.SCHEDULED)){
            // On schedule when no tolerance is set or the current time lies inside the tolerance window
            if((timeToleranceBeforeMinutes == -1 && timeToleranceAfterMinutes == -1) || (now.getTime() >= wosStartDateToleranceBeforeSeconds && now.getTime() <= wosStartDateToleranceAfterSeconds)) {
                imvStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_scheduled_status_));
            } else {
                imvStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delayed_status));
            }
        } else if (wos.mStatus.equalsIgnoreCase(WOSStatus.CANCELLED)) {
            imvStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delayed_status));
        } else if (wos.mStatus.equalsIgnoreCase(WOSStatus.COMPLETE)) {
            imvStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_complete_status));
        } else if (wos.mStatus.equalsIgnoreCase(WOSStatus.EXECUTING)) {
            imvStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_executing_status));
        } else {
            imvStatus.setVisibility(View.GONE);
        }

        String wosTitle = "";
        // For example, id 42 with description "Pump" gives "#42 - Pump", and an empty description
        // gives "#42".
        if(wosDescription.isEmpty()){
            wosTitle = "#" + wosId;
        }else{
            wosTitle = "#" + wosId + " - " + wosDescription;

        }
        lblWOSId.setText(wosTitle);
        // For example, priority 2 shows "2-" followed by the string resource named "priority_2".
        lblPriority.setText(wosPriority + "-" + Utils.getStringResourceByName(context, "priority_" + wosPriority));
        lblStatusDescription.setText(wosStatusDescription);

        // The parse pattern has a literal T and seconds; the display pattern drops the seconds and
        // puts the day first.
        final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        // If the start date fails to parse, the end date is never attempted, and both labels keep
        // the text they had from a recycled view.
        try {

            Date date1 = format1.parse(wosStartDate);
            String date2 = format2.format(date1);
            lblStartDate.setText(date2);

            Date date3 = format1.parse(wosEndDate);
            String date4 = format2.format(date3);
            lblEndDate.setText(date4);

        } catch (ParseException e) {
            e.printStackTrace();
        }


        // The sync flag wins over the syncing flag. Only when the record is not synced but is
        // syncing is the spinner shown instead of an icon; otherwise the alert sync icon is shown.
        if(wos.mSync){
            imvSyncStatus.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            imvSyncStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sync));
        } else if(wos.mSyncing){
            imvSyncStatus.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            imvSyncStatus.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            imvSyncStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sync_alert));
        }

    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        return mInflater.inflate(R.layout.client_group_wos_list, parent, false);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        return mInflater.inflate(R.layout.item_wos_list, parent, false);
    }

    /**
     * Called with the group cursor positioned on the group being expanded, so the id read here is
     * that group's id.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        long clientGroupId = groupCursor.getLong(groupCursor.getColumnIndex("client_group_id"));

        return DBManager.getInstance().getTasksDbAdapter(_context).fetchWOSByClientGroupId(clientGroupId);
    }
}

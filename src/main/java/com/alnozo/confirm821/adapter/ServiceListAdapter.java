/*
 * Binds service rows to list items showing the service name and a completion icon chosen from the
 * is_complete column.
 */
package com.alnozo.confirm821.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnozo.confirm821.R;

/**
 * Binds the services of a {@link Cursor} to list rows with their completion status.
 */
public final class ServiceListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;

    public ServiceListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        TextView lblServiceName = (TextView)view.findViewById(R.id.serviceNameTextView);
        ImageView imgStatus = (ImageView)view.findViewById(R.id.serviceStatusImageView);

        final String serviceName = cursor.getString(cursor.getColumnIndex("name"));
        // Only the exact value 1 counts as complete; every other value shows the alert icon.
        final boolean isComplete = cursor.getInt(cursor.getColumnIndex("is_complete")) == 1 ? true : false;

        imgStatus.setImageDrawable(isComplete ? context.getResources().getDrawable(R.drawable.ic_complete_status) : context.getResources().getDrawable(R.drawable.ic_alert));
        lblServiceName.setText(serviceName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with attachToRoot false lets the parent's layout parameters apply,
        // while the list itself adds the row.
        return mInflater.inflate(R.layout.fragment_service_list_item, parent, false);
    }
}

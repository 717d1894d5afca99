/*
 * Shows the services of one work order in a list and opens an item screen for a tapped service.
 * onCreateView reads the order id and read-only flag from the arguments and fills the list from
 * fetchServices. The click handler copies the tapped row's ids into an Intent for ItemActivity,
 * flagged as a service, with item and root ids of 0. onResume queries again and swaps the adapter
 * cursor, so changes made in that screen show on return.
 */
package com.alnozo.confirm821.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.activity.ItemActivity;
import com.alnozo.confirm821.adapter.ServiceListAdapter;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.db.DBManager;

public final class PlaceHolderFragmentServiceList extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_SECTION_WOS_ID = "wos_id";
    public static final String ARG_SECTION_READ_ONLY_MODE = "read_only_mode";

    private long _sectionNumber;
    private long _wosId;
    private boolean _isReadOnlyMode;

    private ListView _serviceListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_list, container, false);
        _sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        _wosId = getArguments().getLong(ARG_SECTION_WOS_ID);
        // Read-only mode defaults to false when the argument is absent, and it is forwarded
        // unchanged to ItemActivity on each tap.
        _isReadOnlyMode = getArguments().getBoolean(ARG_SECTION_READ_ONLY_MODE, false);

        _serviceListView = (ListView) rootView.findViewById(R.id.serviceListView);

        Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchServices(_wosId);

        _serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
                Cursor cur = (Cursor) arg0.getItemAtPosition(position);
                // A null or empty cursor means there is no row to open, so the tap is ignored.
                if (cur == null || cur.getCount() <= 0) { return; }

                // Places the adapter's shared cursor on the tapped row before its columns are
                // read.
                cur.moveToPosition(position);

                // Get the ids of the selected service
                long wosId = cur.getLong(cur.getColumnIndex("wos_id"));
                long serviceId = cur.getLong(cur.getColumnIndex("service_id"));
                long taskId = cur.getLong(cur.getColumnIndex("task_id"));

                String name = cur.getString(cur.getColumnIndex("name"));


                Intent intent = new Intent(getContext(), ItemActivity.class);
                intent.putExtra("com.alnozo.confirm821.WOS_ID", wosId);
                intent.putExtra("com.alnozo.confirm821.ITEM_NAME", name);
                intent.putExtra("com.alnozo.confirm821.READONLYMODE", _isReadOnlyMode);

                WOS wos = DBManager.getInstance().getTasksDbAdapter(getContext()).getWOSById(wosId);
                // The header name is "#" plus the order id, with " - " and the description
                // appended when the description is not empty; order 42 described as "Pump" gives
                // "#42 - Pump".
                if (wos.mDescription.isEmpty()) {
                    intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "#" + wosId);
                } else {
                    intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", "#" + wosId + " - " + wos.mDescription);
                }

                // Only the service and task ids identify the target here; the item id and root id
                // are both passed as 0.
                intent.putExtra("com.alnozo.confirm821.ITEM_ID", (long) 0);
                intent.putExtra("com.alnozo.confirm821.TASK_ID", taskId);
                intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", (long) 0);
                intent.putExtra("com.alnozo.confirm821.SERVICE_ID", serviceId);
                intent.putExtra("com.alnozo.confirm821.IS_SERVICE", true);

                startActivity(intent);
            }
        });
        _serviceListView.setAdapter(new ServiceListAdapter(getContext(), cursor, 0));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list view exists only after onCreateView, so the refresh is skipped when no view was
        // built.
        if (_serviceListView != null) {
            Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchServices(_wosId);
            ((ServiceListAdapter)_serviceListView.getAdapter()).changeCursor(cursor);
            ((ServiceListAdapter)_serviceListView.getAdapter()).notifyDataSetChanged();
        }
    }
}

/*
 * Lists the tasks of one item or service within a work order and opens the activity list for a
 * tapped task. onCreateView reads the ids from the arguments, fills the list from fetchTasks and
 * installs a click handler. For editable services it also installs a long-click handler that fades
 * a delete icon in or out. A local receiver for "refreshCheckList" is registered in onResume and
 * unregistered in onPause, so it acts only between those calls. On "CHECKLIST_UPDATED" it
 * re-queries the tasks and marks the service done when the query returns no rows. onResume also
 * re-queries, so the list matches the database after returning from another screen.
 */
package com.alnozo.confirm821.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.activity.ActicityListActivity;
import com.alnozo.confirm821.adapter.CheckListAdapter;
import com.alnozo.confirm821.db.DBManager;

public final class PlaceholderFragmentICheckList extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_SECTION_WOS_ID = "wos_id";
    public static final String ARG_SECTION_ITEM_ID = "item_id";
    public static final String ARG_SECTION_ITEM_NAME = "item_name";
    public static final String ARG_SECTION_ITEM_ROOT_ID = "item_root_id";
    public static final String ARG_SECTION_SERVICE_ID = "service_id";
    public static final String ARG_SECTION_READ_ONLY_MODE = "read_only_mode";

    private long _sectionNumber;
    private long _wosId;
    private long _itemId;
    private long _serviceId;
    private String _itemName;
    private long _itemRootId;

    private ListView _checkListView;

    /**
     * Uses the same fetchTasks query as onCreateView; when the refreshed cursor has no rows,
     * updateServiceStatus is called with true for this order and service.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equalsIgnoreCase("CHECKLIST_UPDATED")) {
                // The list view is null until onCreateView has run, so a message arriving earlier
                // changes nothing.
                if (_checkListView != null) {
                    Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchTasks(_wosId, _itemId, _serviceId);
                    ((CheckListAdapter)_checkListView.getAdapter()).changeCursor(cursor);
                    ((CheckListAdapter)_checkListView.getAdapter()).notifyDataSetChanged();

                    // Set service status to done
                    if (cursor.getCount() == 0) {
                        DBManager.getInstance().getTasksDbAdapter(context).updateServiceStatus(_wosId, _serviceId, true);
                    }
                }
            }
        }
    };

    private boolean _isReadOnlyMode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_check_list, container, false);
        // These ids drive every fetchTasks call in this class, and the service id is also
        // forwarded unchanged when a task is tapped.
        _sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        _wosId = getArguments().getLong(ARG_SECTION_WOS_ID);
        _itemId = getArguments().getLong(ARG_SECTION_ITEM_ID);
        _serviceId = getArguments().getLong(ARG_SECTION_SERVICE_ID);
        _itemName = getArguments().getString(ARG_SECTION_ITEM_NAME);
        _itemRootId = getArguments().getLong(ARG_SECTION_ITEM_ROOT_ID);
        _isReadOnlyMode = getArguments().getBoolean(ARG_SECTION_READ_ONLY_MODE, false);

        _checkListView = (ListView) rootView.findViewById(R.id.checlListView);

        final Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchTasks(_wosId, _itemId, _serviceId);

        _checkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int position, long id) {
                ImageView deleteImageItem = (ImageView) view.findViewById(R.id.deleteImageItem);
                ImageView imageListItem = (ImageView) view.findViewById(R.id.imageListItem);

                Cursor cur = (Cursor) arg0.getItemAtPosition(position);
                // Taps are ignored when there is no row to open.
                if (cur == null || cur.getCount() <= 0) { return; }

                // An ordinary tap hides the row's delete icon, dismissing one shown by a long
                // click.
                deleteImageItem.setVisibility(View.GONE);

                // Moves the adapter's cursor to the tapped row before reading its columns.
                cur.moveToPosition(position);

                // Get the ids of the selected task
                long wosId = cur.getLong(cur.getColumnIndex("wos_id"));
                long itemId = cur.getLong(cur.getColumnIndex("item_id"));
                long taskId = cur.getLong(cur.getColumnIndex("task_id"));
                long sequence = cur.getLong(cur.getColumnIndex("service_sequence"));
                String taskName = cur.getString(cur.getColumnIndex("name"));



                Intent intent = new Intent(getContext(), ActicityListActivity.class);
                intent.putExtra("com.alnozo.confirm821.WOS_ID", wosId);
                intent.putExtra("com.alnozo.confirm821.ITEM_ID", itemId);
                intent.putExtra("com.alnozo.confirm821.TASK_ID", taskId);
                intent.putExtra("com.alnozo.confirm821.TASK_NAME", taskName);
                intent.putExtra("com.alnozo.confirm821.ITEM_NAME", _itemName);
                // The service id comes from this fragment's arguments, while the order, item and
                // task ids come from the tapped row.
                intent.putExtra("com.alnozo.confirm821.SERVICE_ID", _serviceId);
                intent.putExtra("com.alnozo.confirm821.TASK_SEQUENCE", sequence);
                intent.putExtra("com.alnozo.confirm821.READONLYMODE", _isReadOnlyMode);

                startActivity(intent);
            }
        });

        // Long click toggles the delete icon
        if (_serviceId > 0 && !_isReadOnlyMode) {
            // Installed only for a positive service id outside read-only mode; otherwise a long
            // press never shows the delete icon.
            _checkListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final ImageView deleteImageItem = (ImageView) view.findViewById(R.id.deleteImageItem);
                    ImageView imageListItem = (ImageView) view.findViewById(R.id.imageListItem);
                    // A GONE icon is made visible at alpha 0 and faded up to 1. A visible icon
                    // fades to 0 and is set GONE when the fade ends, so the next long click finds
                    // it GONE again and fades it back in.
                    if (deleteImageItem.getVisibility() == View.GONE) {
                        deleteImageItem.setVisibility(View.VISIBLE);
                        deleteImageItem.setAlpha(0.0f);

                        deleteImageItem.animate()
                                .alpha(1.0f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);

                                    }
                                });
                    } else {
                        deleteImageItem.animate()
                                .alpha(0.0f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        deleteImageItem.setVisibility(View.GONE);

                                    }
                                });
                    }


                    // Returning true consumes the long press, so the ordinary click handler does
                    // not also run for it.
                    return true;
                }
            });
        }

        // The adapter is set after the listeners and wraps the cursor from onCreateView; later
        // refreshes replace that cursor through changeCursor.
        _checkListView.setAdapter(new CheckListAdapter(getContext(), cursor, 0));

        return rootView;
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so each resume adds one
        // registration and each pause removes it.
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("refreshCheckList"));
        // Re-queries on each resume with the stored ids, then swaps the adapter's cursor and
        // redraws the list.
        if (_checkListView != null) {
            Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchTasks(_wosId, _itemId, _serviceId);
            ((CheckListAdapter)_checkListView.getAdapter()).changeCursor(cursor);
            ((CheckListAdapter)_checkListView.getAdapter()).notifyDataSetChanged();
        }
    }
}

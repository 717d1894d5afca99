/*
 * Displays the photos stored for one item in a grid, with a text message in place of the grid when
 * there are none. onCreateView reads the ids from the fragment arguments, loads the photo rows and
 * binds them to the grid adapter. Tapping a photo that has a local file opens it in a full-screen
 * viewer. The broadcast receiver and refreshPhotosGrid repeat the same query-and-swap, and both
 * rely on onCreateView having created the grid, text view and adapter first. The receiver is only
 * registered between onResume and onPause, so reload broadcasts sent while the fragment is paused
 * are not applied.
 */
package com.alnozo.confirm821.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.activity.ImageWebViewActivity;
import com.alnozo.confirm821.adapter.PhotosGridAdapter;
import com.alnozo.confirm821.db.DBManager;

/**
 * Shows the photos of an item in a grid.
 */
public final class PlaceholderFragmentPhotoList extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_SECTION_WOS_ID = "wos_id";
    public static final String ARG_SECTION_ITEM_ID = "item_id";
    public static final String ARG_SECTION_ITEM_NAME = "item_name";
    public static final String ARG_SECTION_ITEM_ROOT_ID = "item_root_id";
    public static final String ARG_SECTION_READ_ONLY_MODE = "read_only_mode";
    private long _section_number;
    /**
     * _wosId and _itemId together select which photo rows are loaded; both are read from the
     * arguments in onCreateView and are 0 if the argument is missing.
     */
    private long _wosId;
    private long _itemId;
    private long _itemRootId;
    private GridView _photosGridView;
    private PhotosGridAdapter _photosGridAdapter;
    private boolean _isReadOnlyMode;
    private TextView _noImagesFoundText;

    // Handler for received Intents. This will be called whenever an Intent
    // with an action named "refreshPhotoList" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            // Any other message on this action is ignored; only PHOTO_UPDATED triggers a reload.
            if (message.equalsIgnoreCase("PHOTO_UPDATED")) {
                // The grid is null until onCreateView has run, so a broadcast that arrives earlier
                // does nothing.
                if(_photosGridView != null){
                    Cursor photosCursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchPhotos(_wosId, _itemId, 0, 0, 0, 0);
                    if (photosCursor.getCount() > 0) {
                        _photosGridView.setVisibility(View.VISIBLE);
                        _noImagesFoundText.setVisibility(View.GONE);
                    } else {
                        _photosGridView.setVisibility(View.GONE);
                        _noImagesFoundText.setVisibility(View.VISIBLE);
                    }
                    // The new cursor is swapped into the existing adapter instead of building a
                    // new adapter, so the grid keeps its adapter and click listener.
                    _photosGridAdapter.changeCursor(photosCursor);
                    _photosGridAdapter.notifyDataSetChanged();
                }
            }
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_list, container, false);

        _section_number = getArguments().getInt(ARG_SECTION_NUMBER);
        _wosId = getArguments().getLong(ARG_SECTION_WOS_ID);
        _itemId = getArguments().getLong(ARG_SECTION_ITEM_ID);
        _itemRootId = getArguments().getLong(ARG_SECTION_ITEM_ROOT_ID);

        _photosGridView = (GridView) rootView.findViewById(R.id.photosGridView);
        _noImagesFoundText = (TextView) rootView.findViewById(R.id.noImagesFoundTextView);

        // The query is keyed only by _wosId and _itemId, and every reload passes the same
        // arguments, so each reload shows the same set of rows as they currently stand.
        Cursor photosCursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchPhotos(_wosId, _itemId, 0, 0, 0, 0);

        _noImagesFoundText.setText("Nenhuma foto encontrada para este item");

        // The grid and the empty-state text are shown one at a time: a count of 0 hides the grid
        // and shows the text, and any positive count does the reverse.
        if (photosCursor.getCount() > 0) {
            _photosGridView.setVisibility(View.VISIBLE);
            _noImagesFoundText.setVisibility(View.GONE);
        } else {
            _photosGridView.setVisibility(View.GONE);
            _noImagesFoundText.setVisibility(View.VISIBLE);
        }

        //  attaching the cursor to the grid view here
        _photosGridAdapter = new PhotosGridAdapter(getContext(), photosCursor, 0);

        _photosGridView.setAdapter(_photosGridAdapter);

        _photosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item at the tapped position is a Cursor row, and local_path and title are
                // read from it by column name.
                Cursor selectedCursor = (Cursor)parent.getItemAtPosition(position);

                String imageLocalPath = selectedCursor.getString(selectedCursor.getColumnIndex("local_path"));
                String imageTitle = selectedCursor.getString(selectedCursor.getColumnIndex("title"));

                // Rows with a null or empty local path are skipped, so tapping them does nothing.
                if(imageLocalPath != null && !imageLocalPath.isEmpty()) {
                    Intent i = new Intent(getContext(), ImageWebViewActivity.class);
                    i.putExtra("com.alnozo.confirm821.LOCAL_PATH", imageLocalPath);
                    i.putExtra("com.alnozo.confirm821.TITLE", imageTitle);
                    getContext().startActivity(i);
                }
            }
        });



        return rootView;
    }

    @Override
    public void onPause() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "refreshPhotoList".
        super.onResume();
        // Registering here and unregistering in onPause keeps exactly one registration while the
        // fragment is visible.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("refreshPhotoList"));
    }

    /**
     * Public way for the host to reload the grid; it does the same work as the receiver and does
     * nothing before onCreateView has created the grid.
     */
    public void refreshPhotosGrid() {
        if(_photosGridView != null){
            Cursor photosCursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchPhotos(_wosId, _itemId, 0, 0, 0, 0);
            if (photosCursor.getCount() > 0) {
                _photosGridView.setVisibility(View.VISIBLE);
                _noImagesFoundText.setVisibility(View.GONE);
            } else {
                _photosGridView.setVisibility(View.GONE);
                _noImagesFoundText.setVisibility(View.VISIBLE);
            }
            _photosGridAdapter.changeCursor(photosCursor);
            _photosGridAdapter.notifyDataSetChanged();
        }
    }
}

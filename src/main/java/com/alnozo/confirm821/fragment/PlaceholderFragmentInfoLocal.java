/*
 * Shows a read-only summary of one item within a work order. The summary has the order's number
 * and description, the client's names, and the item's name, tag and HTML info. onCreateView does
 * all the work: it reads the ids from the fragment arguments and loads the order record and the
 * item row through the shared DBManager tasks adapter. It then fills the views and closes the item
 * cursor before returning the inflated layout.
 */
package com.alnozo.confirm821.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.db.DBManager;

/**
 * A placeholder fragment containing a simple view.
 */
public final class PlaceholderFragmentInfoLocal extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * These key strings are the same as those in PlaceholderFragmentItemList and
     * PlaceholderFragmentInfoWOS. onCreateView reads its arguments through the ItemList constants,
     * so the values must stay identical across the three classes.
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

    public PlaceholderFragmentInfoLocal() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recupera os argumentos enviados.
        Bundle args = getArguments();
        // A Bundle built with this class's keys still works here because the strings are equal.
        // The section number is read with getInt and widened to long.
        this._section_number = args.getInt(PlaceholderFragmentItemList.ARG_SECTION_NUMBER);
        this._wosId = args.getLong(PlaceholderFragmentItemList.ARG_SECTION_WOS_ID);
        this._itemId = args.getLong(PlaceholderFragmentItemList.ARG_SECTION_ITEM_ID);
        this._itemName = args.getString(PlaceholderFragmentItemList.ARG_SECTION_ITEM_NAME);
        this._itemRootId = args.getLong(PlaceholderFragmentItemList.ARG_SECTION_ITEM_ROOT_ID);

        // Recupera o fragment layout.
        View rootView = inflater.inflate(R.layout.fragment_placeholder_fragment_info_local, container, false);
        TextView wosIdTextView;
        TextView clientNameTextView;
        TextView clientTradeNameTextView;
        TextView nameTextView;
        TextView tagTextView;
        TextView infoTextView;
        View nameLayout;
        View tagLayout;
        View infoLayout;
        Cursor cursor;


        wosIdTextView = (TextView) rootView.findViewById(R.id.wosIdTextView);
        clientNameTextView = (TextView) rootView.findViewById(R.id.clientNameTextView);
        clientTradeNameTextView = (TextView) rootView.findViewById(R.id.clientTradeNameTextView);
        nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        tagTextView = (TextView) rootView.findViewById(R.id.tagTextView);
        infoTextView = (TextView) rootView.findViewById(R.id.infoTextView);
        nameLayout = rootView.findViewById(R.id.nameLayout);
        tagLayout = rootView.findViewById(R.id.tagLayout);
        infoLayout = rootView.findViewById(R.id.infoLayout);

        WOS wos = DBManager.getInstance().getTasksDbAdapter(getContext()).getWOSById(_wosId);

        // The order label is "#" plus the id, with " - description" added only when the
        // description is non-empty. For example, id 42 with description "Pump" gives "#42 - Pump",
        // and an empty description gives "#42".
        if (wos.mDescription.isEmpty()) {
            wosIdTextView.setText("#" + wos.mId);
        } else {
            wosIdTextView.setText("#" + wos.mId + " - " + wos.mDescription);
        }

        clientNameTextView.setText(wos.mClientName);
        clientTradeNameTextView.setText(wos.mClientTradename);

        // fetchItem is keyed by both the order id and the item id. The block below runs only when
        // a cursor came back with at least one row.
        cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchItem(_wosId, _itemId);
        if (cursor != null && cursor.getCount() > 0) {

            String name = cursor.getString(cursor.getColumnIndex("name"));
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            String info = cursor.getString(cursor.getColumnIndex("info"));

            // Each section is made visible only for non-empty text. An empty value leaves the
            // layout's declared visibility in place.
            if (!name.isEmpty()) {
                nameLayout.setVisibility(View.VISIBLE);
                nameTextView.setText(name);
            }

            if (!tag.isEmpty()) {
                tagLayout.setVisibility(View.VISIBLE);
                tagTextView.setText(tag);
            }

            if (!info.isEmpty()) {
                infoLayout.setVisibility(View.VISIBLE);
                // info is rendered as HTML, so tags in the stored text become formatting rather
                // than literal characters.
                infoTextView.setText(Html.fromHtml(info));
            }

            cursor.close();

        } else {
            // With no row, the tag and info sections are hidden explicitly, while the name section
            // keeps its declared visibility. The cursor is still closed when one was returned.
            tagLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            if (cursor != null) {
                cursor.close();
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

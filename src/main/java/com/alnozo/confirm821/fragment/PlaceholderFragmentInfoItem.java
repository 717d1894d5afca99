/*
 * Builds an information screen for one item of a work order. It shows the order header and client
 * names, a row for each stored item property, the item's photo and its optional name, type, tag
 * and info fields. onCreateView does all of this in one pass: it reads the ids from the arguments,
 * loads the order and the property list, then reads a single row from fetchItem. The photo is
 * loaded by an ItemBitmapWorkerTask started with a path or key, and the image view first gets an
 * AsyncDrawable that wraps a placeholder bitmap and that task. The item cursor is closed on both
 * branches.
 */
package com.alnozo.confirm821.fragment;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.ItemProperty;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.workertask.ItemBitmapWorkerTask;

import java.util.List;

public final class PlaceholderFragmentInfoItem extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_SECTION_WOS_ID = "wos_id";
    public static final String ARG_SECTION_ITEM_ID = "item_id";
    public static final String ARG_SECTION_ITEM_NAME = "item_name";
    public static final String ARG_SECTION_ITEM_ROOT_ID = "item_root_id";
    public static final String ARG_SECTION_READ_ONLY_MODE = "read_only_mode";

    private long _sectionNumber;
    private long _wosId;
    private long _itemId;
    private String _itemName;
    private long _itemRootId;

    private boolean _isReadOnlyMode;

    /*
        Methods
     */

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The order and item ids read here select the rows for getWOSById, getItemProperties and
        // fetchItem.
        _sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        _wosId = getArguments().getLong(ARG_SECTION_WOS_ID);
        _itemId = getArguments().getLong(ARG_SECTION_ITEM_ID);
        _itemName = getArguments().getString(ARG_SECTION_ITEM_NAME);
        _itemRootId = getArguments().getLong(ARG_SECTION_ITEM_ROOT_ID);

        View rootView = inflater.inflate(R.layout.fragment_placeholder_fragment_info_item, container, false);
        final TextView wosIdTextView = (TextView) rootView.findViewById(R.id.wosIdTextView);
        final TextView clientNameTextView = (TextView) rootView.findViewById(R.id.clientNameTextView);
        final TextView clientTradeNameTextView = (TextView) rootView.findViewById(R.id.clientTradeNameTextView);
        final TextView nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        final TextView tagTextView = (TextView) rootView.findViewById(R.id.tagTextView);
        final TextView infoTextView = (TextView) rootView.findViewById(R.id.infoTextView);
        final TextView typeTextView = (TextView) rootView.findViewById(R.id.typeTextView);

        final ImageView itemImageView = (ImageView) rootView.findViewById(R.id.itemImageView);

        final View nameLayout = rootView.findViewById(R.id.nameLayout);
        final View typeLayout = rootView.findViewById(R.id.typeLayout);
        final LinearLayout itemLayout = (LinearLayout) rootView.findViewById(R.id.itemLayout);
        final View tagLayout = rootView.findViewById(R.id.tagLayout);
        final View infoLayout = rootView.findViewById(R.id.infoLayout);
        final View itemImageLayout = rootView.findViewById(R.id.itemImageLayout);

        // Set Order Description
        WOS wos = DBManager.getInstance().getTasksDbAdapter(getContext()).getWOSById(_wosId);

        // Get All Properties Dynamically
        List<ItemProperty> itemProperties = DBManager.getInstance().getTasksDbAdapter(getContext()).getItemProperties(_wosId, _itemId);
        // Each property becomes a horizontal row appended to itemLayout: a fixed-width label with
        // the title, then a bold value, both at 14sp. With an empty list nothing is added.
        for (ItemProperty itemProperty: itemProperties) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(0,0,0,0);
            linearLayout.setLayoutParams(lparams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(getContext());

            // The 100dp label width becomes pixels through the screen density, rounded by adding
            // 0.5 before truncating; density 2.0 gives 200.5 and so 200px, and density 2.625 gives
            // 263px.
            final float scale = getContext().getResources().getDisplayMetrics().density;
            int labelWidthInDp = 100;  // label width in dips
            int labelWidthInPx = (int) ((labelWidthInDp * scale) + 0.5f);  // label width in pixels

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(labelWidthInPx, LinearLayout.LayoutParams.WRAP_CONTENT);
            label.setLayoutParams(params);
            label.setText(itemProperty.mTitle);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            TextView value = new TextView(getContext());
            LinearLayout.LayoutParams paramsValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            value.setLayoutParams(paramsValue);
            value.setText(itemProperty.mValue);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            value.setTypeface(Typeface.DEFAULT_BOLD);

            linearLayout.addView(label);
            linearLayout.addView(value);

            itemLayout.addView(linearLayout);
        }


        // The header is "#" plus the order id, followed by " - " and the description when it is
        // not empty; id 7 described as "Boiler" gives "#7 - Boiler".
        if (wos.mDescription.isEmpty()) {
            wosIdTextView.setText("#" + wos.mId);
        } else {
            wosIdTextView.setText("#" + wos.mId + " - " + wos.mDescription);
        }

        clientNameTextView.setText(wos.mClientName);
        clientTradeNameTextView.setText(wos.mClientTradename);

        // Set Item Description
        Cursor cur = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchItem(_wosId, _itemId);
        // With no item row, itemLayout is hidden along with the property rows just added to it,
        // and the tag and info sections are hidden too.
        if (cur == null || cur.getCount() <= 0) {
            itemLayout.setVisibility(View.GONE);
            tagLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            if (cur != null) {
                cur.close();
            }
        } else {
            // Columns are read from whatever row the cursor is on when fetchItem returns it; the
            // code does not move the cursor first.
            long wosId = cur.getLong(cur.getColumnIndex("wos_id"));
            long itemId = cur.getLong(cur.getColumnIndex("item_id"));
            String name = cur.getString(cur.getColumnIndex("name"));
            String brand = cur.getString(cur.getColumnIndex("brand"));
            String model = cur.getString(cur.getColumnIndex("model"));
            String serial = cur.getString(cur.getColumnIndex("serial_number"));
            String tag = cur.getString(cur.getColumnIndex("tag"));
            String capacity = cur.getString(cur.getColumnIndex("capacity"));
            String warranty = cur.getString(cur.getColumnIndex("warranty"));
            String type = cur.getString(cur.getColumnIndex("type"));
            String info = cur.getString(cur.getColumnIndex("info"));
            String localPath = cur.getString(cur.getColumnIndex("local_path"));
            String serviceKey = cur.getString(cur.getColumnIndex("service_key"));

            // Set Item Images
            if ((localPath == null || localPath.isEmpty()) && serviceKey.isEmpty()) {
                // Reached only when there is neither a local path nor a service key, so the photo
                // area is removed.
                itemImageLayout.setVisibility(View.GONE);
            } else {
                // A placeholder bitmap is decoded for the drawable shown while the task runs.
                itemImageLayout.setVisibility(View.VISIBLE);

                Bitmap placeholder = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.empty_photo);
                // A local path is preferred, and the service key is used only when the path is
                // null or empty; both branches build the task with the same numbers and the order
                // and item ids.
                if (localPath == null || localPath.isEmpty()) {
                    // A new task is created and started only when cancelPotentialWork returns true
                    // for this key and view, and the view receives the wrapping drawable before
                    // execute is called.
                    if (ItemBitmapWorkerTask.cancelPotentialWork(serviceKey, itemImageView)) {
                        ItemBitmapWorkerTask task =
                                new ItemBitmapWorkerTask(getContext(), itemImageView, 70, 70,
                                        wosId, itemId);
                        itemImageView.setImageDrawable(new ItemBitmapWorkerTask.AsyncDrawable(getContext().getResources(), placeholder, task));
                        task.execute(serviceKey);
                    }
                } else {
                    if (ItemBitmapWorkerTask.cancelPotentialWork(localPath, itemImageView)) {
                        ItemBitmapWorkerTask task =
                                new ItemBitmapWorkerTask(getContext(), itemImageView, 70, 70,
                                        wosId, itemId);
                        itemImageView.setImageDrawable(new ItemBitmapWorkerTask.AsyncDrawable(getContext().getResources(), placeholder, task));
                        task.execute(localPath);
                    }
                }
            }

            // Name, type, tag and info each make their section visible only when not empty; an
            // empty value leaves the section as the layout defines it.
            if (!name.isEmpty()) {
                nameLayout.setVisibility(View.VISIBLE);
                nameTextView.setText(name);
            }

            if (!type.isEmpty()) {
                typeLayout.setVisibility(View.VISIBLE);
                typeTextView.setText(type);
            }

            if (!tag.isEmpty()) {
                tagLayout.setVisibility(View.VISIBLE);
                tagTextView.setText(tag);
            }

            if (!info.isEmpty()) {
                infoLayout.setVisibility(View.VISIBLE);
                // Info is parsed as HTML, so markup in the stored value shows formatted.
                infoTextView.setText(Html.fromHtml(info));
            }

            // Closed after all columns have been read.
            cur.close();
        }

        return rootView;
    }

    /**
     * Adds nothing to the base behaviour; the screen is built only in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}

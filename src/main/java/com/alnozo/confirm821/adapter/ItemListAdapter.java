/*
 * Binds work-order item rows to list entries with a name, a completion icon, optional detail
 * sections and a thumbnail. The thumbnail is loaded off the UI thread by ItemBitmapWorkerTask,
 * keyed by the item's local file path when there is one, or else by its service key. A placeholder
 * drawable that wraps the task is shown while the task loads. Tapping the thumbnail re-reads the
 * row's local path and opens ImageWebViewActivity with it. Each detail section is hidden whenever
 * its column is an empty string.
 */
package com.alnozo.confirm821.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.activity.ImageWebViewActivity;
import com.alnozo.confirm821.workertask.ItemBitmapWorkerTask;

/**
 * Binds the items of a {@link Cursor} to list rows with their details and a thumbnail.
 */
public final class ItemListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;

    public ItemListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        TextView lblItemName = (TextView) view.findViewById(R.id.itemNameTextView);
        TextView lblBrand = (TextView) view.findViewById(R.id.brandTextView);
        TextView lblModel = (TextView) view.findViewById(R.id.modelTextView);
        TextView lblSerialNumber = (TextView) view.findViewById(R.id.serialNumberTextView);
        TextView lblTag = (TextView) view.findViewById(R.id.tagTextView);
        TextView lblCapacity = (TextView) view.findViewById(R.id.capacityTextView);
        TextView lblWarranty = (TextView) view.findViewById(R.id.warrantyTextView);
        TextView lblInfo = (TextView) view.findViewById(R.id.infoTextView);
        ImageView imgStatus = (ImageView) view.findViewById(R.id.itemStatusImageView);
        TextView txtType = (TextView) view.findViewById(R.id.typeTextView);
        ImageView imgThumbnail = (ImageView) view.findViewById(R.id.itemThumbnailImageView);

        View typeLayout = view.findViewById(R.id.typeLayout);
        View brandLayout = view.findViewById(R.id.brandLayout);
        View modelLayout = view.findViewById(R.id.modelLayout);
        View serialNumberLayout = view.findViewById(R.id.serialNumberLayout);
        View tagLayout = view.findViewById(R.id.tagLayout);
        View capacityLayout = view.findViewById(R.id.capacityLayout);
        View warrantyLayout = view.findViewById(R.id.warrantyLayout);
        View infoLayout = view.findViewById(R.id.infoLayout);

        // The work-order and item ids are handed to the bitmap worker task along with the image
        // key.
        final long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
        final long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
        final String itemName = cursor.getString(cursor.getColumnIndex("name"));
        final String itemBrand = cursor.getString(cursor.getColumnIndex("brand"));
        final String itemModel = cursor.getString(cursor.getColumnIndex("model"));
        final String itemSerialNumber = cursor.getString(cursor.getColumnIndex("serial_number"));
        final String itemTag = cursor.getString(cursor.getColumnIndex("tag"));
        final String itemCapacity = cursor.getString(cursor.getColumnIndex("capacity"));
        final String itemWarranty = cursor.getString(cursor.getColumnIndex("warranty"));
        final String itemType = cursor.getString(cursor.getColumnIndex("type"));
        final String itemInfo = cursor.getString(cursor.getColumnIndex("info"));
        final String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
        final String serviceKey = cursor.getString(cursor.getColumnIndex("service_key"));
        // Only the exact value 1 counts as complete.
        final boolean isComplete = cursor.getInt(cursor.getColumnIndex("is_complete")) == 1 ? true : false;

        // local_path may be null; service_key must not be. When both are empty, the thumbnail is
        // hidden.
        if((localPath == null || localPath.isEmpty()) && serviceKey.isEmpty()){
            imgThumbnail.setVisibility(View.GONE);
        } else {
            imgThumbnail.setVisibility(View.VISIBLE);

            // Decoded from resources on every bind and shown until the worker task finishes.
            Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);

            // Prefer the local file; otherwise load the image by its service key
            if (localPath != null && (localPath == null || !localPath.isEmpty())){
                // A new task is started only when cancelPotentialWork returns true for this key
                // and view. The requested thumbnail size is 70 by 70.
                if (ItemBitmapWorkerTask.cancelPotentialWork(localPath, imgThumbnail)) {
                    ItemBitmapWorkerTask task = new ItemBitmapWorkerTask(context, imgThumbnail, 70, 70, wosId, itemId);

                    // The drawable is given the task and set on the view before execute runs, so
                    // the view shows the placeholder while the load is in progress.
                    final ItemBitmapWorkerTask.AsyncDrawable asyncDrawable =
                            new ItemBitmapWorkerTask.AsyncDrawable(context.getResources(), placeholderBitmap, task);
                    imgThumbnail.setImageDrawable(asyncDrawable);

                    // The task receives the local path as its single argument; the other branch
                    // passes the service key instead.
                    task.execute(localPath);
                }
            } else {
                if (ItemBitmapWorkerTask.cancelPotentialWork(serviceKey, imgThumbnail)) {
                    ItemBitmapWorkerTask task = new ItemBitmapWorkerTask(context, imgThumbnail, 70, 70, wosId, itemId);

                    final ItemBitmapWorkerTask.AsyncDrawable asyncDrawable =
                            new ItemBitmapWorkerTask.AsyncDrawable(context.getResources(), placeholderBitmap, task);
                    imgThumbnail.setImageDrawable(asyncDrawable);

                    task.execute(serviceKey);
                }
            }

            // The click moves the cursor back to the row bound here before reading local_path.
            final int position = cursor.getPosition();
            imgThumbnail.setTag(cursor);
            imgThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Cursor c = (Cursor)view.getTag();
                    c.moveToPosition(position);
                    String path = c.getString(c.getColumnIndex("local_path"));

                    // Only images with a local file open the viewer; a thumbnail loaded by its
                    // service key does nothing when tapped.
                    if(path != null && !path.isEmpty()) {
                        Intent intent = new Intent(context, ImageWebViewActivity.class);
                        intent.putExtra("com.alnozo.confirm821.LOCAL_PATH", path);
                        context.startActivity(intent);
                    }
                }
            });
        }

        // Same completion rule as above: only 1 shows the complete icon.
        imgStatus.setImageDrawable(isComplete ? context.getResources().getDrawable(R.drawable.ic_complete_status) : context.getResources().getDrawable(R.drawable.ic_alert));

        // Each optional column is expected to be a non-null string, since isEmpty is called on it
        // directly. An empty value hides the whole section, label included.
        if(itemType.isEmpty()){
            typeLayout.setVisibility(View.GONE);
        }else{
            typeLayout.setVisibility(View.VISIBLE);
            txtType.setText(itemType);
        }

        if(itemBrand.isEmpty()){
            brandLayout.setVisibility(View.GONE);
        }else{
            brandLayout.setVisibility(View.VISIBLE);
            lblBrand.setText(itemBrand);
        }

        if(itemModel.isEmpty()){
            modelLayout.setVisibility(View.GONE);
        }else{
            modelLayout.setVisibility(View.VISIBLE);
            lblModel.setText(itemModel);
        }

        if(itemSerialNumber.isEmpty()){
            serialNumberLayout.setVisibility(View.GONE);
        }else{
            serialNumberLayout.setVisibility(View.VISIBLE);
            lblSerialNumber.setText(itemSerialNumber);
        }

        if(itemTag.isEmpty()){
            tagLayout.setVisibility(View.GONE);
        }else{
            tagLayout.setVisibility(View.VISIBLE);
            lblTag.setText(itemTag);
        }

        if(itemCapacity.isEmpty()){
            capacityLayout.setVisibility(View.GONE);
        }else{
            capacityLayout.setVisibility(View.VISIBLE);
            lblCapacity.setText(itemCapacity);
        }
        
        if(itemWarranty.isEmpty()){
            warrantyLayout.setVisibility(View.GONE);
        }else{
            warrantyLayout.setVisibility(View.VISIBLE);
            lblWarranty.setText(itemWarranty);
        }
        
        if(itemInfo.isEmpty()){
            infoLayout.setVisibility(View.GONE);
        }else{
            infoLayout.setVisibility(View.VISIBLE);
            // Info is rendered as HTML, unlike the other fields, which are set as plain text.
            lblInfo.setText(Html.fromHtml(itemInfo));
        }

        lblItemName.setText(itemName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.fragment_item_list_item, parent, false);
    }
}

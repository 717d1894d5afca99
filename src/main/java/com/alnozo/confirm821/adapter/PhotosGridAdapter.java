/*
 * Binds photo rows to grid cells holding a title and an image. The image is loaded off the UI
 * thread by PhotosBitmapWorkerTask, keyed by the local file path when it is non-empty or else by
 * the service key. A placeholder drawable that wraps the task is shown while it loads. The six ids
 * read from the row are passed to each task, identifying the work order, item, task, service,
 * sequence and activity the photo belongs to.
 */
package com.alnozo.confirm821.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.workertask.PhotosBitmapWorkerTask;

/**
 * Binds the photos of a {@link Cursor} to grid cells with their titles.
 */
public final class PhotosGridAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private Context _context;

    public PhotosGridAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        _context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tv = (TextView)view.findViewById(R.id.text);
        ImageView iv = (ImageView)view.findViewById(R.id.image);

        final long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
        final long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
        final long taskId = cursor.getLong(cursor.getColumnIndex("task_id"));
        final long serviceId = cursor.getLong(cursor.getColumnIndex("service_id"));
        final long serviceSequence = cursor.getLong(cursor.getColumnIndex("service_sequence"));
        final long activityId = cursor.getLong(cursor.getColumnIndex("activity_id"));
        final String photoTitle = cursor.getString(cursor.getColumnIndex("title"));
        final String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
        final String serviceKey = cursor.getString(cursor.getColumnIndex("service_key"));
        tv.setText(photoTitle);

        // Decoded on every bind and shown in the cell until the worker task delivers the photo.
        Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);

        // Prefer the local file; otherwise load the photo by its service key
        if (localPath != null && (localPath == null || !localPath.isEmpty())){
            // Both branches write a debug log under the "FieldApp" tag with the key being loaded.
            Log.d("FieldApp", "Show Photo ++++++++++++++++++++++++++++++++++" + localPath + "++++++" + photoTitle + "++++" + iv + "+++");

            // A new task is started only when cancelPotentialWork returns true for this key and
            // view; the requested size is 150 by 150.
            if(PhotosBitmapWorkerTask.cancelPotentialWork(localPath, iv)) {
                PhotosBitmapWorkerTask task = new PhotosBitmapWorkerTask(context, iv, 150, 150, wosId, itemId, taskId, serviceId, serviceSequence, activityId);

                final PhotosBitmapWorkerTask.AsyncDrawable asyncDrawable =
                        new PhotosBitmapWorkerTask.AsyncDrawable(_context.getResources(), placeholderBitmap, task);
                iv.setImageDrawable(asyncDrawable);

                task.execute(localPath);
            }
        } else {
            // This branch also handles a null local_path, so service_key is the only key used in
            // that case.
            Log.d("FieldApp", "Send Photo ==============================>>>>>>" + serviceKey + "<<<<<");
            if(PhotosBitmapWorkerTask.cancelPotentialWork(serviceKey, iv)) {
                PhotosBitmapWorkerTask task = new PhotosBitmapWorkerTask(context, iv, 150, 150, wosId, itemId, taskId, serviceId, serviceSequence, activityId);

                final PhotosBitmapWorkerTask.AsyncDrawable asyncDrawable =
                        new PhotosBitmapWorkerTask.AsyncDrawable(_context.getResources(), placeholderBitmap, task);
                iv.setImageDrawable(asyncDrawable);

                task.execute(serviceKey);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.photos_grid_item, parent, false);
    }
}

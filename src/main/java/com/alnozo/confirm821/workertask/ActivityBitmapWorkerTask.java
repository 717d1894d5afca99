package com.alnozo.confirm821.workertask;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.PhotoUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

final public class ActivityBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> _imageViewReference;
    /**
     * Source string of the current load. It is written at the start of doInBackground on the
     * worker thread and read by cancelPotentialWork on the caller's thread, and it stays null
     * until the task starts running.
     */
    public String data;
    private int _width;
    private int _height;
    private String _file;
    private Context _context;
    private long _activityId;
    private long _taskId;
    private long _taskSequence;
    private long _serviceId;
    private long _itemId;
    private long _wosId;

    public ActivityBitmapWorkerTask(Context context, ImageView imageView, int width, int height, long wosId, long itemId, long taskId, long serviceId, long taskSequence, long activityId) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        _imageViewReference = new WeakReference<ImageView>(imageView);
        _height = height;
        _width = width;
        _context = context;
        _wosId = wosId;
        _itemId = itemId;
        _taskId = taskId;
        _serviceId = serviceId;
        _taskSequence = taskSequence;
        _activityId = activityId;
    }

    /**
     * Returns true when the caller should start a new task for this view: either no live task is
     * attached, or the attached task was loading different data (compared ignoring case) and has
     * been cancelled. A task that has not started yet has null data, so it is always cancelled.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final ActivityBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || bitmapData.isEmpty() || !bitmapData.equalsIgnoreCase(data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Returns null when the view is null, when its drawable is not this class's AsyncDrawable, or
     * when the task has already been garbage collected.
     */
    private static ActivityBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        data = params[0];

        if (data == null)
            return null;

        if (!data.startsWith("KEY://"))
            return PhotoUtils.decodeBitmapFromFile(data, _width, _height);
        else {
            try {
                _file = PhotoUtils.createImageFile(_context).getAbsolutePath();
                Log.d("Confirm8", "File : " + _file);
                String url = "https" + "://" + DBManager.getInstance().getTasksDbAdapter(_context).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(_context).getDomain().mPort + "/c8/v1/image/"  + data.substring(6);

                HTTPHelper helper = new HTTPHelper(_context, url);
                // The file is decoded, scaled to the requested size, only after the helper reports
                // a successful download. Otherwise the task returns null and the view is left
                // unchanged.
                if (helper.downloadUrlToStream(new FileOutputStream(_file)))
                    return PhotoUtils.decodeBitmapFromFile(_file, _width, _height);
                else
                    return null;

            } catch (FileNotFoundException e) {
                Log.d("Confirm8", "FileNotFoundException File : " + _file);
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.d("Confirm8", "IOException File : " + _file);
                e.printStackTrace();
                return null;
            }

        }

    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // AsyncTask does not call onPostExecute for a cancelled task, so a superseded load neither
        // replaces the image nor writes to the database. A null bitmap also changes nothing.
        if (_imageViewReference != null && bitmap != null) {
            final ImageView imageView = _imageViewReference.get();

            if (imageView != null)
                imageView.setImageBitmap(bitmap);

            // This runs even when the view has been collected, and records the downloaded file
            // path against the activity identified by wosId, itemId, taskId, serviceId,
            // taskSequence and activityId.
            if (data.startsWith("KEY://"))
                DBManager.getInstance().getTasksDbAdapter(_context).updateActivityLocalPath(_wosId, _itemId, _taskId, _serviceId, _taskSequence, _activityId, _file);

        }
    }

    /**
     * Drawable that ties a view to its loading task while it shows the given bitmap. The weak
     * reference means the drawable alone does not keep the task alive.
     */
    static public class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ActivityBitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ActivityBitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<ActivityBitmapWorkerTask>(bitmapWorkerTask);
        }

        public ActivityBitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}

package com.alnozo.confirm821.workertask;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.PhotoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

final public class PhotosBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> _imageViewReference;
    /**
     * Source of the current load. It is assigned on the worker thread when doInBackground begins
     * and read from the caller's thread by cancelPotentialWork.
     */
    public String data;
    private int _width;
    private int _height;
    /**
     * Null unless the key branch created a file, and onPostExecute checks it before touching the
     * database.
     */
    private String _file;
    private Context _context;
    private long _wosId;
    private long _itemId;
    private long _taskId;
    private long _taskSequence;
    private long _serviceId;
    private long _activityId;

    public PhotosBitmapWorkerTask(Context context, ImageView imageView, int width, int height, long _wosId, long _itemId, long _taskId, long _serviceId, long _taskSequence, long _activityId) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        _imageViewReference = new WeakReference<ImageView>(imageView);
        _height = height;
        _width = width;
        _context = context;
        this._wosId = _wosId;
        this._itemId = _itemId;
        this._taskId = _taskId;
        this._serviceId = _serviceId;
        this._taskSequence = _taskSequence;
        this._activityId = _activityId;
    }

    /**
     * If the view's live task already has the same data (ignoring case), this returns false and
     * that task keeps running. Any other attached task, including one not yet started, is
     * cancelled and true is returned.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final PhotosBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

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
     * Resolves the task through the view's drawable. It returns null when the view is null, when
     * the drawable is of another type, or when the task has been collected.
     */
    private static PhotosBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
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
        // Stored first so that cancelPotentialWork can compare against it while the load is still
        // running.
        data = params[0];
        if (data == null)
            return null;

        if (!data.startsWith("KEY://"))
        {
            File imageFile = new File(data);

            // A missing file yields null without attempting a decode, so a stale path leaves the
            // view's current drawable in place.
            if (imageFile.exists())
                return PhotoUtils.decodeBitmapFromFile(data, _width, _height);
            else
                return null;
        }
        else {
            try {
                // Each download writes to a new file from PhotoUtils.createImageFile, whose
                // absolute path is kept for the database update.
                _file = PhotoUtils.createImageFile(_context).getAbsolutePath();
                Log.d("Confirm8", "File : " + _file);
                String url = "https" + "://" + DBManager.getInstance().getTasksDbAdapter(_context).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(_context).getDomain().mPort + "/c8/v1/photo/"  + this._wosId + "/" + data.substring(6) ;

                    HTTPHelper helper = new HTTPHelper(_context, url);
                    // The downloaded file is decoded only when the helper reports success;
                    // otherwise the result is null.
                    if (helper.downloadUrlToStream(new FileOutputStream(_file)))
                        return PhotoUtils.decodeBitmapFromFile(_file, _width, _height);
                    else
                        return null;

            } catch (FileNotFoundException e) {
                // Failures are logged with the target path and return null.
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
        // AsyncTask skips onPostExecute once the task is cancelled, so an outdated load cannot
        // overwrite the view or the photo record.
        if (_imageViewReference != null && bitmap != null) {
            final ImageView imageView = _imageViewReference.get();

            if (imageView != null)
                imageView.setImageBitmap(bitmap);

            if (data.startsWith("KEY://")) {

                if (_file != null) {
                    DBManager.getInstance().getTasksDbAdapter(_context).updatePhoto(_wosId, _itemId, _taskId, _serviceId, _taskSequence, _activityId, _file, data);
                    Intent i = new Intent("refreshPhotoList");
                    i.putExtra("message", "PHOTO_UPDATED");

                    // LocalBroadcastManager delivers only within this process, to receivers
                    // registered for the "refreshPhotoList" action, with "PHOTO_UPDATED" in the
                    // message extra.
                    LocalBroadcastManager.getInstance(_context).sendBroadcast(i);
                }
            }

        }
        else
        {
            if (data != null && !data.startsWith("KEY://") && _file != null)
            {
                DBManager.getInstance().getTasksDbAdapter(_context).updatePhoto(_wosId, _itemId, _taskId, _serviceId, _taskSequence, _activityId, _file, "");
                Intent i = new Intent("refreshPhotoList");
                i.putExtra("message", "PHOTO_UPDATED");

                LocalBroadcastManager.getInstance(_context).sendBroadcast(i);
            }
        }
    }

    /**
     * Drawable shown while the load runs, which links the view back to its task without keeping
     * the task alive.
     */
    static public class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<PhotosBitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             PhotosBitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<PhotosBitmapWorkerTask>(bitmapWorkerTask);
        }

        public PhotosBitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}

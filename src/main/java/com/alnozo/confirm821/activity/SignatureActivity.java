/*
 * Captures a handwritten signature for one activity of a work order, or shows a stored one
 * read-only, and hands the outcome back to the calling screen as extras on the result intent.
 * onCreate reads the ids and keys from the launching intent and starts SignatureBitmapWorkerTask
 * to load any stored signature. Confirming in edit mode runs saveSignature, which snapshots the
 * signature layout to JPEG, writes it to a new file and starts a chain of tasks: CheckinTask, then
 * DeleteServiceKeyTask when an earlier server key exists, then ServiceKeyTask, which uploads the
 * bytes and finishes with RESULT_OK. saveSignature sets _byteArray and _newFile before the chain
 * starts, and the later tasks read those fields.
 */
package com.alnozo.confirm821.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.message.MessageSerialize;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.PhotoUtils;
import com.alnozo.confirm821.view.SignatureView;
import com.alnozo.confirm821.workertask.SignatureBitmapWorkerTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivity extends AppCompatActivity {

    /**
     * The ids below are read once from the launching intent in onCreate and are 0 when an extra is
     * missing; they go to the image loader and into the upload URLs.
     */
    private long _userId;
    private long _taskId;
    private long _activityId;
    private long _taskSequence;
    private long _wosId;
    private long _itemId;
    private long _itemRootId;
    private long _serviceId;
    private String _serviceKey, _localPath;
    private String _userName;
    private String _activityName;
    private String _taskName;
    /**
     * JPEG bytes of the signature being saved; saveSignature fills this before any upload task
     * reads it.
     */
    private byte[] _byteArray;
    /**
     * In read-only mode the drawing view and clear button are hidden, and both OK actions just go
     * back.
     */
    private boolean _isReadOnly;
    /**
     * File the new JPEG was written to; its absolute path becomes the result's local path.
     */
    private File _newFile;

    /**
     * Reads the intent extras, sets the title and subtitle, starts loading any stored signature
     * and wires the clear and OK buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Receive parameters from previous form.
        Intent intent = getIntent();
        _wosId = intent.getLongExtra("com.alnozo.confirm821.WOS_ID", 0);
        _itemId = intent.getLongExtra("com.alnozo.confirm821.ITEM_ID", 0);
        _itemRootId = intent.getLongExtra("com.alnozo.confirm821.ITEM_ROOT_ID", 0);
        _taskId = intent.getLongExtra("com.alnozo.confirm821.TASK_ID", 0);
        _activityId = intent.getLongExtra("com.alnozo.confirm821.ACTIVITY_ID", 0);
        _userId = intent.getLongExtra("com.alnozo.confirm821.USER_ID", 0);
        _serviceId = intent.getLongExtra("com.alnozo.confirm821.SERVICE_ID", 0);
        _taskSequence = intent.getLongExtra("com.alnozo.confirm821.TASK_SEQUENCE", 0);
        _localPath = intent.getStringExtra("com.alnozo.confirm821.LOCAL_PATH");
        _serviceKey = intent.getStringExtra("com.alnozo.confirm821.SERVICE_KEY");
        _userName = intent.getStringExtra("com.alnozo.confirm821.USER_NAME");
        _taskName = intent.getStringExtra("com.alnozo.confirm821.TASK_NAME");
        _activityName = intent.getStringExtra("com.alnozo.confirm821.ACTIVITY_NAME");
        _isReadOnly = intent.getBooleanExtra("com.alnozo.confirm821.READONLYMODE", false);

        // Set activity name as title of activity
        setTitle(Html.fromHtml(_activityName));

        // Show task name as subtitle, marking readonly mode
        if (_isReadOnly) {
            getSupportActionBar().setSubtitle(_taskName + " (Somente Leitura)");
        }
        else {
            getSupportActionBar().setSubtitle(_taskName);
        }

        TextView textViewName = (TextView) findViewById(R.id.nameTextView);
        textViewName.setText(_userName);

        ImageView imageView = (ImageView) findViewById(R.id.image);

        // Hide signature view in readonly mode
        SignatureView signatureView = (SignatureView) findViewById(R.id.signView);
        if (_isReadOnly) {
            signatureView.setVisibility(View.GONE);
        } else {
            signatureView.setVisibility(View.VISIBLE);
        }

        // Placeholder bitmap shown while the stored signature loads.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.empty_photo);
        SignatureBitmapWorkerTask task;
        String key = "";


        // A local file wins over the server key: with both set, the local path is loaded.
        if(_localPath != null && ! _localPath.isEmpty()) {
            key = _localPath;
        } else {
            key = _serviceKey;
        }

        // saveSignature accepts the view only when isSigned is true, so marking it here lets a
        // stored signature be confirmed again without new strokes.
        if ((_localPath != null && !_localPath.isEmpty()) || (_serviceKey != null && !_serviceKey.isEmpty()) ) {
            signatureView.isSigned = true;
        } else {
            signatureView.isSigned = false;
        }

        // Both sources null or empty leave key null or empty, and no load starts.
        if(key != null && !key.isEmpty()) {
            if (SignatureBitmapWorkerTask.cancelPotentialWork(key, imageView)) {
                // The task gets a 400 by 400 target size plus every id, and runs on the thread
                // pool with the key as its only argument.
                task = new SignatureBitmapWorkerTask(this, imageView, 400, 400, _wosId, _itemId, _itemRootId,
                        _taskId, _serviceId, _taskSequence, _activityId, _userId);
                final SignatureBitmapWorkerTask.AsyncDrawable asyncDrawable =
                        new SignatureBitmapWorkerTask.AsyncDrawable(getResources(), bitmap, task);
                // The view is given the placeholder wrapped with this task before the task starts.
                imageView.setImageDrawable(asyncDrawable);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key);
            }
        }

        FloatingActionButton clearButton = (FloatingActionButton) findViewById(R.id.eraseFloatingActionButton);
        FloatingActionButton okButton = (FloatingActionButton) findViewById(R.id.okFloatingActionButton);

        // Clear removes both the loaded image and the drawn strokes.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView = (ImageView) findViewById(R.id.image);
                imageView.setImageBitmap(null);
                SignatureView signatureView = (SignatureView) findViewById(R.id.signView);
                signatureView.clear();
            }
        });

        // Same behaviour as the action_ok menu item.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_isReadOnly) {
                    onBackPressed();
                } else {
                    saveSignature();
                }
            }
        });

        if(_isReadOnly) {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        return true;
    }

    /**
     * action_ok saves or goes back, as the OK button does; the home arrow returns RESULT_CANCELED
     * carrying the values the screen was opened with.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_ok) {
            if (_isReadOnly) {
                onBackPressed();
            } else {
                saveSignature();
            }
            return true;
        } else if (id == android.R.id.home) {
                Bundle bundle = new Bundle();
                bundle.putLong("signature_result_user_id", _userId);
                // Nulls become empty strings so the caller always finds all four extras.
                bundle.putString("signature_result_local_path", _localPath == null ? "" : _localPath);
                bundle.putString("signature_result_photo_key", _serviceKey == null ? "" : _serviceKey);
                bundle.putString("signature_result_user_name", _userName == null ? "" : _userName);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_CANCELED, intent);
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Saves only when the view reports a signature; otherwise it shows an alert and stays on
     * screen.
     */
    private void saveSignature() {
        SignatureView signatureView = (SignatureView) findViewById(R.id.signView);

        if (signatureView.isSigned) {
            RelativeLayout relativeSignature = (RelativeLayout) findViewById(R.id.relativeSignatute);
            // The container is rendered into its drawing cache and copied with createBitmap before
            // the cache is disabled, since disabling it discards the cached bitmap.
            relativeSignature.setDrawingCacheEnabled(true);
            relativeSignature.buildDrawingCache();

            Bitmap bitmap = Bitmap.createBitmap(relativeSignature.getDrawingCache());
            relativeSignature.setDrawingCacheEnabled(false);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 keeps the JPEG as close to the screen image as the format allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            _byteArray = bos.toByteArray();

            try {
                _newFile = PhotoUtils.createImageFile(this);

                FileOutputStream fos = new FileOutputStream(_newFile);
                // The finally block closes the stream even when write throws.
                try {
                    fos.write(_byteArray);
                } finally {
                    fos.close();
                }

                // Sends the queued check-ins, then replaces the earlier signature's picture and uploads this one
                new CheckinTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (IOException e) {
                // Any IOException ends the screen without setting a result, so the caller receives
                // RESULT_CANCELED with no data.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Ocorreu um problema ao salvar a assinatura. Por favor, tente novamente.", Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            // With isSigned false nothing is written or uploaded.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Atenção");
            alertDialogBuilder.setMessage("Assinatura não reconhecida.");

            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Show alert dialog
            alertDialog.show();
        }
    }

    /**
     * Sends every queued check-in log to the server before the signature upload chain continues in
     * onPostExecute.
     */
    private class CheckinTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pDialog;

        @Override
        protected Boolean doInBackground(Void... args) {

            try {
                // Each row is sent with a PUT and deleted locally only after the server accepts
                // it; the first failure returns false, leaving that row and all later rows queued.
                Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllDeviceLogByType(DeviceLogType.CHECKIN);
                if(cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        do {
                            // Get deviceLog
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));

                            DeviceLog deviceLog = new DeviceLog();

                            deviceLog.mWosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                            deviceLog.mType = cursor.getString(cursor.getColumnIndex("type"));
                            deviceLog.mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                            deviceLog.mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                            deviceLog.mBattery = cursor.getInt(cursor.getColumnIndex("battery"));
                            deviceLog.mNetwork = cursor.getString(cursor.getColumnIndex("network"));
                            deviceLog.mAppVersion = cursor.getString(cursor.getColumnIndex("app_version"));
                            // If updated_at does not parse, mUpdated_at stays unset and the log is
                            // still sent.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Date date = null;
                            try {
                                date = format.parse(cursor.getString(cursor.getColumnIndex("updated_at")));
                                deviceLog.mUpdated_at = date;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Send checkin to server
                            String jsonMessageResult = null;

                            String url = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/checkin/wos/" + deviceLog.mWosId;

                            HTTPHelper httpHelper = new HTTPHelper(getApplicationContext(), url);

                            String message = new MessageSerialize(getParent()).deviceLogToJson(deviceLog);

                            jsonMessageResult = httpHelper.makePutRequest(message);
                            // Can't get information from server
                            if (jsonMessageResult == null) {
                                return false;
                            }

                            JSONObject jsonObject = new JSONObject(jsonMessageResult);
                            // A reply containing error_code counts as a failure, the same as no
                            // reply.
                            if (jsonObject.has("error_code")) {
                                return false;
                            }

                            // Deleting only after a successful send keeps a failed check-in in the
                            // queue.
                            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteDeviceLogById(id);

                        } while (cursor.moveToNext());
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops the loop at the current row but still reaches return true.
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute (Boolean teste){
            // The Boolean result is not read here; the upload chain continues either way.
            pDialog.dismiss();

            // With an earlier server key, the old picture is deleted first and
            // DeleteServiceKeyTask starts the upload afterwards.
            if (_serviceKey != null && !_serviceKey.isEmpty()) {
                DeleteServiceKeyTask deleteServiceKeyTask = new DeleteServiceKeyTask();

                String url = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + _wosId + "/" + _serviceKey.substring(6);

                deleteServiceKeyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  url);
            } else {
                // With no earlier key the new JPEG is uploaded directly, using the file path and
                // bytes saveSignature stored.
                ServiceKeyTask serviceKeyTask = new ServiceKeyTask(_newFile.getAbsolutePath(), _byteArray);

                String url = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + _wosId + "/item/" + _itemId + "/activity/" + _activityId;

                serviceKeyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            }
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(SignatureActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Atualizando Status");
            // Non-cancelable dialogs keep the user from leaving while a step of the chain is still
            // running.
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Records the earlier server key through createDeletedPhotoKey, then returns RESULT_OK with
     * the given path and an empty photo key.
     */
    private class SignatureTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog pDialog;
        /**
         * Shadows the activity's _localPath; the result carries the path passed to the
         * constructor.
         */
        String _localPath;
        byte[] _imageBytes;

        SignatureTask(String path, byte[] imageBytes) {
            _localPath = path;
            _imageBytes = imageBytes;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            if (_serviceKey != null && !_serviceKey.isEmpty()) {
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).createDeletedPhotoKey(_wosId, _serviceKey);
            }
            return true;
        }

        @Override
        protected void onPostExecute (Boolean teste){
            pDialog.dismiss();

            Bundle bundle = new Bundle();
            bundle.putLong("signature_result_user_id", _userId);
            bundle.putString("signature_result_local_path", _localPath == null ? "" : _localPath);
            bundle.putString("signature_result_photo_key", "");
            bundle.putString("signature_result_user_name", _userName == null ? "" : _userName);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(SignatureActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Salvando a assinatura");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Uploads the JPEG bytes with a PUT to the URL given as the first argument, then finishes the
     * activity with the new photo key.
     */
    private class ServiceKeyTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pDialog;
        String _localPath;
        byte[] _imageBytes;
        String _photoKey;

        ServiceKeyTask(String path, byte[] imageBytes) {
            _localPath = path;
            _imageBytes = imageBytes;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Upload photo
            HTTPHelper httpHelper = new HTTPHelper(getApplicationContext(), args[0]);

            String jsonMessageResult = httpHelper.makePutBinaryRequest(_imageBytes);

            try {
                // _photoKey stays empty when there is no reply, the key is null, or the JSON fails
                // to parse.
                _photoKey = "";

                if (jsonMessageResult != null) {
                    JSONObject jsonObject = new JSONObject(jsonMessageResult);
                    if (jsonObject.has("error_code")) {
                        // Returning false here still reaches onPostExecute, which sets RESULT_OK
                        // with an empty photo key.
                        return false;
                    }

                    _photoKey = jsonObject.isNull("photo_key") ? "" : "KEY://" + jsonObject.getString("photo_key");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute (Boolean teste){
            pDialog.dismiss();

            // The result carries the new file path and photo key, so the caller can track the
            // signature by either.
            Bundle bundle = new Bundle();
            bundle.putLong("signature_result_user_id", _userId);
            bundle.putString("signature_result_local_path", _localPath == null ? "" : _localPath);
            bundle.putString("signature_result_photo_key", _photoKey == null ? "" : _photoKey);
            bundle.putString("signature_result_user_name", _userName == null ? "" : _userName);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(SignatureActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Salvando a assinatura");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Sends a DELETE to the URL given as the first argument, then always starts the upload of the
     * new signature.
     */
    private class DeleteServiceKeyTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pDialog;

        DeleteServiceKeyTask() {
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String jsonMessageResult = new HTTPHelper(getApplicationContext(), args[0]).makeDeleteRequest();

            try {
                if (jsonMessageResult != null) {
                    JSONObject jsonObject = new JSONObject(jsonMessageResult);
                    if (jsonObject.has("error_code")) {
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            // Success needs a parseable reply without error_code; a null reply counts as a
            // failure.
            return jsonMessageResult != null;
        }

        @Override
        protected void onPostExecute (Boolean success){
            pDialog.dismiss();

            // When the delete fails, the old key is recorded locally through createDeletedPhotoKey
            // before the upload continues.
            if (!success) {
                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).createDeletedPhotoKey(_wosId, _serviceKey);
            }

            // Same upload as CheckinTask's no-key branch, reached after the old picture is
            // handled.
            ServiceKeyTask serviceKeyTask = new ServiceKeyTask(_newFile.getAbsolutePath(), _byteArray);

            String url = "https://" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/photo/" + _wosId + "/item/" + _itemId + "/activity/" + _activityId;

            serviceKeyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(SignatureActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Apagando a assinatura");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

}

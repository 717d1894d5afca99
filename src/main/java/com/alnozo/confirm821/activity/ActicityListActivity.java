/*
 * Shows the activities of one checklist task as swipeable pages, lets the user fill each one
 * (text, numeric, barcode, option lists, signatures, photos) and writes the results back. onCreate
 * loads the list through DBManager into the static _activityList, which the static
 * PlaceholderFragment pages read and change by their 1-based section number; edits stamp the
 * entry, mark it unsynced and set _dataChanged. The ViewPager and toolbar spinner mirror each
 * other and drive _currentPage, which decides which floating buttons show and which entry camera,
 * barcode and observation results land on. Results come back through onActivityResult by request
 * code: photos are stored at once by PhotoKeyTask and announced to pages by a local broadcast,
 * while the rest is written by updateTask on save or on a confirmed back. onResume reopens a
 * sign-in dialog when the station's device token is expired or invalid, and it runs UserLoginTask
 * again after each failed attempt.
 */
package com.alnozo.confirm821.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.adapter.PhotosGridAdapter;
import com.alnozo.confirm821.barcode.BarcodeCaptureActivity;
import com.alnozo.confirm821.dao.Activity;
import com.alnozo.confirm821.dao.ActivityType;
import com.alnozo.confirm821.dao.DeviceLog;
import com.alnozo.confirm821.dao.DeviceLogType;
import com.alnozo.confirm821.dao.Option;
import com.alnozo.confirm821.dao.Photo;
import com.alnozo.confirm821.dao.Signature;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.layout.CheckableLinearLayout;
import com.alnozo.confirm821.message.MessageErrorCode;
import com.alnozo.confirm821.message.MessageSerialize;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.PhotoUtils;
import com.alnozo.confirm821.utils.Utils;
import com.alnozo.confirm821.workertask.ActivityBitmapWorkerTask;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the pager, the floating buttons and the result callbacks. Most per-task state sits in
 * static fields so the static nested fragment and adapter classes can reach it without a reference
 * to this instance, which also means each new instance overwrites what the previous one left
 * there.
 */
public final class ActicityListActivity extends AppCompatActivity {

    // constants
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request codes for startActivityForResult and requestPermissions. The plain codes 1 (camera)
     * and 2 (gallery) are also used below, and onActivityResult treats any other OK result that
     * matches none of its earlier branches as a signature result.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 541;
    private static final int RC_OBS = 9002;
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int RC_CLIENT_SIGNATURE = 99;

    /**
     * Identifiers copied from the launching intent in onCreate; they key the database query for
     * the activity list and are stamped onto new photos. They are static so the static
     * PlaceholderFragment can read them.
     */
    private static long _wosId;
    private static long _itemId;
    private static long _taskId;
    private static long _serviceId;
    private static long _taskSequence;
    private String _itemName;
    private static String _taskName;
    /**
     * Read-only mode disables inputs, hides the save menu item and the camera and barcode buttons,
     * and suppresses the unsaved-changes prompt.
     */
    private static boolean _isReadOnly;
    /**
     * Set by edits in this class and its fragments and reset to false in onCreate; onBackPressed
     * only offers to save when it is true.
     */
    private static boolean _dataChanged;

    /**
     * Zero-based index of the visible page, updated by both the spinner and the pager listener;
     * camera, barcode, observation and info actions use the _activityList entry at this index.
     */
    private int _currentPage = 0;

    private CoordinatorLayout coordinatorLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Loaded once in onCreate and shared by reference with every page, the signature adapters and
     * updateTask; changes to its entries are what updateTask later writes back. Page count,
     * spinner entries and tab titles all come from its size, and several reads of index 0 assume
     * it is not empty.
     */
    private static List<Activity> _activityList;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Set just before the camera or gallery is launched and read when the result arrives;
     * PhotoKeyTask clears it after the photo row is inserted, and a null value on return is
     * reported as a failed save.
     */
    private String mCurrentPhotoPath; //photo full path

    FloatingActionButton _cameraCheckListFloatButton;
    FloatingActionButton _barcodeFloatButton;
    /**
     * Static so fragment scroll listeners can hide and show them while a page's option list is
     * being dragged.
     */
    static FloatingActionButton _infoFloatButton;
    static FloatingActionButton _obsFloatButton;

    static float btn_initPosY;

    // ------------------------ PERMISSIONS ---------------------- //

    /**
     * Requests the Camera permission.
     */
    private void requestCameraPermission() {
        Log.w("Confirm8", "Camera permission is not granted. Requesting permission");

        // When the system reports that no explanation is needed, the request goes straight out;
        // otherwise an indefinite snackbar explains why and requests again only when its OK action
        // is tapped.
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // Inside the anonymous listener, this would refer to the listener itself, so the activity
        // is captured here for requestPermissions.
        final ActicityListActivity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(coordinatorLayout, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Same flow as requestCameraPermission for write access to external storage, which
     * choosePhotoFromGallary checks before opening the picker; the answer arrives in
     * onRequestPermissionsResult under RC_HANDLE_STORAGE_PERM.
     */
    private void requestStoragePermission() {


        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_STORAGE_PERM);
            return;
        }

        final ActicityListActivity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_STORAGE_PERM);
            }
        };

        Snackbar.make(coordinatorLayout, "Este aplicativo precisa de permissão de Armazenamento para acessar a galeria",
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    // ------------------------ PHOTO ---------------------- //

    private void takePhotoFromCamera() {
        // Launches the camera only with the permission granted; otherwise it asks for it, and
        // onRequestPermissionsResult calls this method again once the user grants it.
        int rc = android.support.v4.app.ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File photoFile = null;
            try {
                photoFile = PhotoUtils.createImageFile(getApplicationContext());
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getApplicationContext(), "com.alnozo.confirm821.fileprovider", photoFile) : Uri.fromFile(photoFile));
            } catch (IOException ex) {
                ex.printStackTrace();
                // If the file cannot be created the camera is still launched, but with no output
                // extra and a null path, so onActivityResult shows the save-error dialog instead
                // of the caption prompt.
                mCurrentPhotoPath = null;
            }
            // Request code 1 marks a camera result in onActivityResult; the image is expected in
            // photoFile, not in the result intent.
            startActivityForResult(takePictureIntent, 1);

        } else {
            requestCameraPermission();
        }
    }

    /**
     * Opens the system image picker with request code 2 once storage permission is held, otherwise
     * asks for it first.
     */
    public void choosePhotoFromGallary() {
        int rc = android.support.v4.app.ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (rc == PackageManager.PERMISSION_GRANTED) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            File photoFile = null;
            try {
                photoFile = PhotoUtils.createImageFile(getApplicationContext());
                // This path holds only until the picker returns: on RESULT_OK, onActivityResult
                // replaces it with the path returned by PhotoUtils.saveImageFromGallery.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                ex.printStackTrace();
                mCurrentPhotoPath = null;
            }
            startActivityForResult(pickPhoto, 2);

        } else {
            requestStoragePermission();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked because each request here asks for one
        // permission; a denial does nothing and the user has to tap the button again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == RC_HANDLE_STORAGE_PERM) {
                choosePhotoFromGallary();
            } else if (requestCode == RC_HANDLE_CAMERA_PERM) {
                takePhotoFromCamera();
            }
        }
    }

    /**
     * Dispatches on request code: observation text, barcode value, camera and gallery photos, and
     * finally any other OK result as a signature. A cancelled photo or signature returns without
     * any message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Runs for RC_HANDLE_STORAGE_PERM whatever the resultCode and reopens the gallery flow.
        if (requestCode == RC_HANDLE_STORAGE_PERM) {
            choosePhotoFromGallary();
        } else if (requestCode == RC_OBS) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                _dataChanged = true;
                Date date = new Date();
                Bundle extras = data.getExtras();
                // The edited observation returns in the result_obs extra and is stored on the
                // current page's entry, which is also stamped with the current time and marked
                // unsynced.
                _activityList.get(_currentPage).mObs = extras.getString("result_obs");
                _activityList.get(_currentPage).mUpdatedAt = date.getTime();
                _activityList.get(_currentPage).mSync = false;
            }
        } else if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Date date = new Date();
                    // The scanned value replaces the entry's value and the visible page's field is
                    // refreshed; the current fragment is expected to be a barcode page, since only
                    // those set _barcodeTextView and the barcode button is visible only on them.
                    com.google.android.gms.vision.barcode.Barcode barcode = data.getParcelableExtra("Barcode");
                    _activityList.get(_currentPage).mValue = barcode.displayValue;
                    _activityList.get(_currentPage).mUpdatedAt = date.getTime();
                    _activityList.get(_currentPage).mSync = false;
                    ((PlaceholderFragment) mSectionsPagerAdapter.getCurrentFragment()).refreshBarcodeTextView();
                    Log.d("Confirm8", "Barcode read: " + barcode.displayValue);
                } else {
                    Log.d("Confirm8", "No barcode captured, intent data is null");
                }
            } else {
                // Any code other than success, including backing out of the scanner, shows the
                // barcode error toast.
                Toast.makeText(getApplicationContext(), getString(R.string.barcode_error), Toast.LENGTH_LONG).show();
            }
        } else {

            // Backing out of the camera, picker or signature screen is silent; the dialogs below
            // only handle OK and other failure codes.
            if (resultCode == android.app.Activity.RESULT_CANCELED) {
                return;
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            if (resultCode == android.app.Activity.RESULT_OK) {

                // A picked gallery image is copied through PhotoUtils.saveImageFromGallery and its
                // returned path is used from here on.
                if (requestCode == 2 && data != null) {
                    mCurrentPhotoPath = PhotoUtils.saveImageFromGallery(data.getData(), this);
                }

                if (requestCode == 1 || requestCode == 2) {

                    long fileSize = 0;
                    if (mCurrentPhotoPath != null) {
                        File photoFile = new File(mCurrentPhotoPath);
                        fileSize = photoFile.length();
                    }

                    // The camera can report OK without writing the file; a null path or a
                    // zero-length file shows the retry message and drops the path rather than
                    // storing an empty photo.
                    if (mCurrentPhotoPath == null || fileSize == 0) {
                        AlertDialog.Builder dialogFileError = new AlertDialog.Builder(this);
                        dialogFileError.setTitle("Atenção");
                        dialogFileError.setMessage("Ocorreu um problema ao salvar a foto. Por favor, Tente novamente.");
                        dialogFileError.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialogFileError.create().show();
                        mCurrentPhotoPath = null;
                        return;
                    }

                    // Inflate and set the layout for the dialog
                    // Pass null as the parent view because its going in the dialog layout
                    dialog = new AlertDialog.Builder(this);
                    // The caption dialog is not cancelable, so the photo is stored only through
                    // OK; an empty caption is kept as an empty title.
                    LayoutInflater inflater = this.getLayoutInflater();

                    dialog.setTitle("Legenda");
                    dialog.setCancelable(false);
                    final View dialogview = inflater.inflate(R.layout.dialog_photo, null);

                    dialog.setView(dialogview)
                            // Add action buttons
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Date date = new Date();
                                    EditText titleEditText = (EditText) dialogview.findViewById(R.id.pictureEditText);
                                    // The photo is keyed by the task identifiers from the intent
                                    // plus the current page's activity id, root item, service and
                                    // sequence, with an empty service key and mSync false.
                                    Photo photo = new Photo();
                                    photo.mWosId = _wosId;
                                    photo.mItemId = _itemId;
                                    photo.mItemRootId = _activityList.get(_currentPage).mItemRootId;
                                    photo.mTaskId = _taskId;
                                    photo.mActivityId = _activityList.get(_currentPage).mId;
                                    photo.mServiceId = _activityList.get(_currentPage).mServiceId;
                                    photo.mTaskServiceSequence = _activityList.get(_currentPage).mTaskServiceSequence;
                                    photo.mTitle = titleEditText.getText().toString();
                                    photo.mLocalPath = mCurrentPhotoPath;
                                    photo.mServiceKey = "";
                                    photo.mUpdatedAt = date.getTime();
                                    photo.mSync = false;
                                    // The photo is added to the in-memory entry and handed to
                                    // PhotoKeyTask, which inserts it and broadcasts the refresh
                                    // that makes the photo grid query again.
                                    _activityList.get(_currentPage).mPhotos.add(photo);
                                    new PhotoKeyTask(photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    dialog.dismiss();
                                }
                            });
                    dialog.create().show();
                } else {

                    // Any other OK result is read as a signature: every signature of the current
                    // page whose mUserId equals the returned id takes the new path, service key
                    // and name, e.g. id 15 updates only signatures with mUserId 15; a missing id
                    // extra reads as 0.
                    _dataChanged = true;
                    Date date = new Date();
                    long userId = data.getLongExtra("signature_result_user_id", 0);
                    String userName = data.getStringExtra("signature_result_user_name");
                    String localPath = data.getStringExtra("signature_result_local_path");
                    String photoKey = data.getStringExtra("signature_result_photo_key");

                    _activityList.get(_currentPage).mUpdatedAt = date.getTime();
                    _activityList.get(_currentPage).mSync = false;

                    for (Signature signature : _activityList.get(_currentPage).mSignatures) {
                        if (signature.mUserId == userId) {
                            signature.mUpdatedAt = date.getTime();
                            signature.mLocalPath = localPath;
                            signature.mServiceKey = photoKey;
                            signature.mUserName = userName;
                            signature.mUpdatedAt = date.getTime();
                            signature.mSync = false;
                        }
                    }

                    ((PlaceholderFragment) mSectionsPagerAdapter.getCurrentFragment()).refreshSignatureList();
                }

            } else {
                // Results that are neither OK nor cancelled land here with a message asking to
                // take the photo again.
                dialog.setTitle("Atenção");
                dialog.setMessage("Ocorreu um problema ao salvar a foto. Por favor, Tire novamente.");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }

        }
    }

    /**
     * Leaving with unsaved edits asks whether to save: Yes runs updateTask, which writes the list
     * and then finishes, No finishes without writing. Photos already inserted by PhotoKeyTask are
     * not removed by answering No.
     */
    @Override
    public void onBackPressed() {
        if (_dataChanged && !_isReadOnly) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atenção");
            builder.setMessage("Deseja salvar as alterações realizadas nessa checklist?");

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new updateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.create().show();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the task identifiers, loads the activity list, builds the pager, spinner and floating
     * buttons, and sets the button state for the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acticity_list);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);

        // The flag is static, so without this reset edits from a previous screen would still
        // trigger the save prompt.
        _dataChanged = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get intent data
        Intent intent = getIntent();
        // Missing extras fall back to 0, false or null; the ids go unchanged into getActivities.
        _wosId = intent.getLongExtra("com.alnozo.confirm821.WOS_ID", 0);
        _itemId = intent.getLongExtra("com.alnozo.confirm821.ITEM_ID", 0);
        _taskId = intent.getLongExtra("com.alnozo.confirm821.TASK_ID", 0);
        _taskName = intent.getStringExtra("com.alnozo.confirm821.TASK_NAME");
        _itemName = intent.getStringExtra("com.alnozo.confirm821.ITEM_NAME");
        _serviceId = intent.getLongExtra("com.alnozo.confirm821.SERVICE_ID", 0);
        _taskSequence = intent.getLongExtra("com.alnozo.confirm821.TASK_SEQUENCE", 0);
        _isReadOnly = intent.getBooleanExtra("com.alnozo.confirm821.READONLYMODE", false);

        setTitle(_taskName);

        // The subtitle marks read-only mode next to the item name.
        getSupportActionBar().setSubtitle(_isReadOnly ? (_itemName + " (Somente Leitura)") : _itemName);

        // Page i shows entry i of this list, and every later get(_currentPage) or get(pos) relies
        // on that mapping.
        _activityList = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getActivities(_wosId, _itemId, _taskId, _serviceId, _taskSequence);

        // Create the adapter that will return a fragment for each activity of the list.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);

        mViewPager.setAdapter(mSectionsPagerAdapter);

        _cameraCheckListFloatButton = (FloatingActionButton) findViewById(R.id.cameraActivityFloatButton);
        _cameraCheckListFloatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Entries that allow gallery photos offer a two-item chooser; the rest go straight
                // to the camera.
                if (_activityList.get(_currentPage).mPhotoGallery) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActicityListActivity.this);
                    builder.setItems(new String[]{"Selecionar foto da galeria", "Tirar foto com a camera"},
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the index of the tapped item in the array above: 0
                                    // opens the gallery, 1 the camera.
                                    switch (which) {
                                        case 0:
                                            choosePhotoFromGallary();
                                            break;
                                        case 1:
                                            takePhotoFromCamera();
                                            break;
                                    }
                                }

                            });
                    builder.show();

                } else {
                    takePhotoFromCamera();
                }
            }
        });

        _barcodeFloatButton = (FloatingActionButton) findViewById(R.id.barcodeFloatButton);
        _barcodeFloatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // These extras configure BarcodeCaptureActivity; the result returns through
                // onActivityResult under RC_BARCODE_CAPTURE.
                Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                intent.putExtra("AutoChoice", true);

                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
        });

        _obsFloatButton = (FloatingActionButton) findViewById(R.id.obsFloatButton);
        _obsFloatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The current observation goes in and the edited text comes back under RC_OBS; the
                // read-only flag is passed along as well.
                Intent intent = new Intent(getApplicationContext(), ObsActivity.class);
                intent.putExtra("com.alnozo.confirm821.OBS", _activityList.get(_currentPage).mObs);
                intent.putExtra("com.alnozo.confirm821.READONLYMODE", _isReadOnly);
                startActivityForResult(intent, RC_OBS);
            }
        });

        btn_initPosY = _obsFloatButton.getY();

        _infoFloatButton = (FloatingActionButton) findViewById(R.id.infoFloatButton);
        _infoFloatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(ActicityListActivity.this);
                dialog.setTitle("Informações");
                // The info text is rendered as HTML; the button is hidden when it is empty.
                dialog.setMessage(Html.fromHtml((_activityList.get(_currentPage).mInfo)));
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        });

        // Titles count pages from one, e.g. a list of 3 entries gives "1 de 3", "2 de 3", "3 de
        // 3".
        List<String> tabTitles = new ArrayList<String>();
        for (int i = 0; i < _activityList.size(); i++) {
            tabTitles.add((i + 1) + " de " + _activityList.size());
        }

        String[] mTitles = tabTitles.toArray(new String[tabTitles.size()]);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // Created with the toolbar's context so the adapter's drop-down helper starts from the
        // toolbar's theme.
        MyAdapter spinnerAdapter = new MyAdapter(toolbar.getContext(), mTitles);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Picking an entry moves the pager; the pager listener then sets the spinner to
                // the same position.
                mViewPager.setCurrentItem(pos);
                _currentPage = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The pager listener runs only on page changes, so the first page's buttons are set here
        // with the same rules: camera only for PHOTO, barcode only for BARCODE, both hidden in
        // read-only mode.
        if (_activityList.get(_currentPage).mType.equalsIgnoreCase(ActivityType.PHOTO) && !_isReadOnly) {
            _cameraCheckListFloatButton.setVisibility(LinearLayout.VISIBLE);
            _barcodeFloatButton.setVisibility(LinearLayout.GONE);
        } else if (_activityList.get(_currentPage).mType.equalsIgnoreCase(ActivityType.BARCODE) && !_isReadOnly) {
            _cameraCheckListFloatButton.setVisibility(LinearLayout.GONE);
            _barcodeFloatButton.setVisibility(LinearLayout.VISIBLE);
        } else {
            _cameraCheckListFloatButton.setVisibility(LinearLayout.GONE);
            _barcodeFloatButton.setVisibility(LinearLayout.GONE);
        }

        if (_activityList.get(_currentPage).mHasObs) {
            _obsFloatButton.setVisibility(LinearLayout.VISIBLE);
        } else {
            _obsFloatButton.setVisibility(LinearLayout.GONE);
        }

        // mInfo must be non-null here; an empty string hides the info button.
        if (_activityList.get(_currentPage).mInfo.isEmpty()) {
            _infoFloatButton.setVisibility(LinearLayout.GONE);
        } else {
            _infoFloatButton.setVisibility(LinearLayout.VISIBLE);
        }

        // set a onPageChangeListener to handle spinner selected item based on viewpager position
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // Keeps _currentPage and the spinner in step with swipes.
                _currentPage = pos;
                spinner.setSelection(pos, true);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides any keyboard a text field on the previous page left open.
                imm.hideSoftInputFromWindow(mViewPager.getApplicationWindowToken(), 0);

                // Same visibility rules as in onCreate, applied to the newly selected page.
                if (_activityList.get(pos).mType.equalsIgnoreCase(ActivityType.PHOTO) && !_isReadOnly) {
                    _cameraCheckListFloatButton.setVisibility(LinearLayout.VISIBLE);
                    _barcodeFloatButton.setVisibility(LinearLayout.GONE);
                } else if (_activityList.get(pos).mType.equalsIgnoreCase(ActivityType.BARCODE) && !_isReadOnly) {
                    _cameraCheckListFloatButton.setVisibility(LinearLayout.GONE);
                    _barcodeFloatButton.setVisibility(LinearLayout.VISIBLE);
                } else {
                    _cameraCheckListFloatButton.setVisibility(LinearLayout.GONE);
                    _barcodeFloatButton.setVisibility(LinearLayout.GONE);
                }

                if (_activityList.get(pos).mHasObs) {
                    _obsFloatButton.setVisibility(LinearLayout.VISIBLE);
                } else {
                    _obsFloatButton.setVisibility(LinearLayout.GONE);
                }

                if (_activityList.get(_currentPage).mInfo.isEmpty()) {
                    _infoFloatButton.setVisibility(LinearLayout.GONE);
                } else {
                    _infoFloatButton.setVisibility(LinearLayout.VISIBLE);
                }
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_acticity_list, menu);
        return true;
    }

    /**
     * Save writes at once without a prompt; Up goes through onBackPressed so the unsaved-changes
     * prompt still applies; summary opens SummaryActivity for the same WOS id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_finish) {
            new updateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_summary) {

            Intent intent = new Intent(getApplicationContext(), SummaryActivity.class);
            intent.putExtra("com.alnozo.confirm821.WOS_ID", _wosId);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the save item in read-only mode; returning true keeps the menu displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem save_item = menu.findItem(R.id.action_finish);

        if (!_isReadOnly) {
            save_item.setVisible(true);
        } else {
            save_item.setVisible(false);
        }

        return true;
    }

    /**
     * Creates one fragment per list entry and tracks which one is in front so onActivityResult can
     * refresh the visible page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private Fragment mCurrentFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Fragments take a 1-based section number, so position 0 becomes section 1 and each
         * fragment subtracts 1 to index _activityList.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return _activityList.size();
        }

        /**
         * The pager calls this with the fragment now in front; keeping it lets getCurrentFragment
         * return the visible page. It is null until the first call.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        /**
         * Each title is a single space carrying an arrow image: right for pages after the current
         * one, left for earlier ones, down for the current page, all judged against _currentPage
         * at call time. With _currentPage 1, positions 0, 1 and 2 get left, down and right.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position > _currentPage) {
                SpannableStringBuilder sb = new SpannableStringBuilder(" "); // placeholder character for the image span

                Drawable d = getResources().getDrawable(R.drawable.ic_arrow_right);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            } else if (position < _currentPage) {
                SpannableStringBuilder sb = new SpannableStringBuilder(" "); // placeholder character for the image span

                Drawable d = getResources().getDrawable(R.drawable.ic_arrow_left);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return sb;
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder(" "); // placeholder character for the image span

                Drawable d = getResources().getDrawable(R.drawable.ic_arrow_down);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                return sb;
            }
        }
    }

    /**
     * Array adapter for the page spinner; it implements ThemedSpinnerAdapter by delegating to a
     * Helper, so drop-down rows inflate with the theme the spinner hands it.
     */
    private static class MyAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {

        private final ThemedSpinnerAdapter.Helper mDropDownHelper;

        public MyAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        /**
         * Reuses convertView when given, otherwise inflates the standard one-line row through the
         * helper's themed inflater.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView textView;

            if (convertView == null) {
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }

            textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mDropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mDropDownHelper.setDropDownViewTheme(theme);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * View references filled in onCreateView for the page's type; only the ones that type uses
         * are set, so _gridView stays null on pages that are not photo pages and _barcodeTextView
         * on pages that are not barcode pages.
         */
        EditText _barcodeTextView;
        ListView _listView;
        GridView _gridView;
        TextView _noImagesFoundText;
        PhotosGridAdapter _photosGridAdapter;

        /**
         * Copied from the entry in onCreateView for signature and photo pages; the photo receiver
         * and refreshPhotosGrid use them to query the page's photos again.
         */
        long mWosId;
        long mItemId;
        long mItemRootId;
        long mTaskId;
        long mActivityId;
        long mServiceId;
        long mTaskSequence;

        /**
         * Registration follows onResume and onPause so only resumed photo pages receive
         * refreshPhotoList broadcasts; both methods use the same type check, so the receiver is
         * unregistered only where it was registered.
         */
        @Override
        public void onPause() {
            if (_activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mType.equalsIgnoreCase(ActivityType.PHOTO)) {
                android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (_activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mType.equalsIgnoreCase(ActivityType.PHOTO)) {
                android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("refreshPhotoList"));
            }
        }

        /**
         * On a PHOTO_UPDATED message it queries this page's photos again, switches between the
         * grid and the empty-text view, and swaps the new cursor in; CursorAdapter.changeCursor
         * closes the old one. The message extra must be present.
         */
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("message").equalsIgnoreCase("PHOTO_UPDATED")) {
                    if (_gridView != null) {
                        Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchPhotos(mWosId, mItemId, mTaskId, mServiceId, mTaskSequence, mActivityId);
                        if (cursor.getCount() > 0 == true) {
                            _gridView.setVisibility(GridView.VISIBLE);
                            _noImagesFoundText.setVisibility(TextView.GONE);
                        } else {
                            _gridView.setVisibility(GridView.GONE);
                            _noImagesFoundText.setVisibility(TextView.VISIBLE);
                        }
                        _photosGridAdapter.changeCursor(cursor);
                        _photosGridAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The 1-based section number goes into the arguments bundle, which the framework keeps
            // when it recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Valid only on barcode pages, where _barcodeTextView is set.
         */
        public void refreshBarcodeTextView() {
            _barcodeTextView.setText(_activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mValue);
        }

        /**
         * Same query and view switch as the broadcast receiver, for callers holding the fragment.
         */
        public void refreshPhotosGrid() {

            if (_gridView != null) {
                Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchPhotos(mWosId, mItemId, mTaskId, mServiceId, mTaskSequence, mActivityId);
                if (cursor.getCount() > 0 == true) {
                    _gridView.setVisibility(GridView.VISIBLE);
                    _noImagesFoundText.setVisibility(TextView.GONE);
                } else {
                    _gridView.setVisibility(GridView.GONE);
                    _noImagesFoundText.setVisibility(TextView.VISIBLE);
                }
                ((PhotosGridAdapter) _gridView.getAdapter()).changeCursor(cursor);
                ((PhotosGridAdapter) _gridView.getAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Valid only on signature pages; the adapter reads the shared signature list directly, so
         * notifying is enough to show changed entries.
         */
        public void refreshSignatureList() {
            ((SignatureBaseAdapter) _listView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onDestroyView() {
            // the option and photo cursors of this view close with it; onCreateView opens new ones
            if (_listView != null && _listView.getAdapter() instanceof CursorAdapter) {
                ((CursorAdapter) _listView.getAdapter()).changeCursor(null);
            }
            if (_photosGridAdapter != null) {
                _photosGridAdapter.changeCursor(null);
            }
            super.onDestroyView();
        }

        /**
         * Handles a signature result for this fragment: every signature of this page's entry with
         * the returned user id takes the new path, key and name.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == RC_CLIENT_SIGNATURE && resultCode == android.app.Activity.RESULT_OK) {
                _dataChanged = true;
                long userId = data.getLongExtra("signature_result_user_id", 0);
                String userName = data.getStringExtra("signature_result_user_name");
                String localPath = data.getStringExtra("signature_result_local_path");
                String photoKey = data.getStringExtra("signature_result_photo_key");

                Activity activity = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1);

                for (Signature signature : activity.mSignatures) {
                    if (signature.mUserId == userId) {
                        signature.mLocalPath = localPath;
                        signature.mServiceKey = photoKey;
                        signature.mUserName = userName;
                        // A signature counts as synced once it has a service key; an empty key
                        // leaves mSync false.
                        signature.mSync = (signature.mServiceKey.isEmpty() ? false : true);
                    }
                }

                ((SignatureBaseAdapter) _listView.getAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Builds the page from the entry at section number minus one: the HTML title, an optional
         * reference image, a colour band for the mandatory state, and the input widget chosen by
         * mType, with the other widgets hidden.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_acticity_list, container, false);

            final Activity activity = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1);

            TextView titleTextView = (TextView) rootView.findViewById(R.id.activityTitleTextView);
            LinearLayout mandatoryLayout = (LinearLayout) rootView.findViewById(R.id.mandatoryLayout);

            ImageView photoImageView = (ImageView) rootView.findViewById(R.id.activityImageView);
            titleTextView.setText(Html.fromHtml(activity.mTitle));

            // The reference image shows when the entry has a local path or a service key; the
            // empty_photo bitmap is shown until the worker task finishes.
            if (activity.mLocalPath.isEmpty() && activity.mServiceKey.isEmpty()) {
                photoImageView.setVisibility(ImageView.GONE);
            } else {
                photoImageView.setVisibility(ImageView.VISIBLE);
                // Load a bitmap from the drawable folder
                Bitmap bMap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.empty_photo);

                // A non-empty local path is loaded from the file; otherwise the service key is
                // handed to the task.
                if (activity.mLocalPath != null && (activity.mLocalPath == null || !activity.mLocalPath.isEmpty())) {
                    // A load starts only when cancelPotentialWork returns true; the AsyncDrawable
                    // links the task to the ImageView it fills.
                    if (ActivityBitmapWorkerTask.cancelPotentialWork(activity.mLocalPath, photoImageView)) {
                        final ActivityBitmapWorkerTask task = new ActivityBitmapWorkerTask(getContext(), photoImageView, 70, 70, activity.mWosId, activity.mItemId, activity.mTaskId, activity.mServiceId, activity.mTaskServiceSequence, activity.mId);
                        final ActivityBitmapWorkerTask.AsyncDrawable asyncDrawable = new ActivityBitmapWorkerTask.AsyncDrawable(getContext().getResources(), bMap, task);
                        photoImageView.setImageDrawable(asyncDrawable);
                        task.execute(activity.mLocalPath);
                    }

                } else if (ActivityBitmapWorkerTask.cancelPotentialWork(activity.mServiceKey, photoImageView)) {
                    final ActivityBitmapWorkerTask task = new ActivityBitmapWorkerTask(getContext(), photoImageView, 70, 70, activity.mWosId, activity.mItemId, activity.mTaskId, activity.mServiceId, activity.mTaskServiceSequence, activity.mId);
                    final ActivityBitmapWorkerTask.AsyncDrawable asyncDrawable = new ActivityBitmapWorkerTask.AsyncDrawable(getContext().getResources(), bMap, task);
                    photoImageView.setImageDrawable(asyncDrawable);
                    task.execute(activity.mServiceKey);
                }
                // assign item to tag. I can then access the item when the user press on a item
                photoImageView.setTag(activity);
                // Tapping opens the full image only when the entry has a local path; images known
                // only by service key do not open.
                photoImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Get Item from tag
                        String localPath = ((Activity) v.getTag()).mLocalPath;

                        if (localPath != null && !localPath.isEmpty()) {
                            Intent intent = new Intent(getContext(), ImageWebViewActivity.class);
                            intent.putExtra("com.alnozo.confirm821.LOCAL_PATH", localPath);

                            getContext().startActivity(intent);
                        }
                    }
                });
            }

            // Activity Barcode
            if (activity.mType.equalsIgnoreCase(ActivityType.BARCODE)) {

                // Barcode page: the scanned or typed value lives in an editable field, disabled in
                // read-only mode.
                _barcodeTextView = (EditText) rootView.findViewById(R.id.barcodeTextView);
                _barcodeTextView.setVisibility(EditText.VISIBLE);
                _barcodeTextView.setEnabled(!_isReadOnly);
                // Band colour: red when mandatory and still empty, gray when optional and empty,
                // green once a value exists, e.g. an optional entry holding "123" is green. It is
                // set once here and does not change while typing.
                if (activity.mMandatory && activity.mValue.isEmpty()) {
                    mandatoryLayout.setBackgroundColor(Color.RED);
                } else if (!activity.mMandatory && activity.mValue.isEmpty()) {
                    mandatoryLayout.setBackgroundColor(Color.GRAY);
                } else {
                    mandatoryLayout.setBackgroundColor(Color.GREEN);
                }
                View textLayout = rootView.findViewById(R.id.textLayout);
                textLayout.setVisibility(EditText.GONE);
                _listView = (ListView) rootView.findViewById(R.id.activityListView);
                _listView.setVisibility(ListView.GONE);
                GridView gridView = (GridView) rootView.findViewById(R.id.photosGridView);
                gridView.setVisibility(ListView.GONE);
                TextView noImagesFoundText = (TextView) rootView.findViewById(R.id.noImagesFoundTextView);
                noImagesFoundText.setVisibility(TextView.GONE);

                // The text is set before the watcher is attached, so filling the field does not
                // mark the checklist changed.
                _barcodeTextView.setText(activity.mValue);
                _barcodeTextView.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    // Each change writes the whole text back to the entry, stamps it and marks it
                    // unsynced.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Date date = new Date();
                        _dataChanged = true;
                        _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mValue = s.toString();
                        _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mUpdatedAt = date.getTime();
                        _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mSync = false;
                    }
                });
            } else if (activity.mType.equalsIgnoreCase(ActivityType.TEXT) ||
                    activity.mType.equalsIgnoreCase(ActivityType.TEXTAREA) ||
                    activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)) {

                ((TextView) rootView.findViewById(R.id.barcodeTextView)).setVisibility(TextView.GONE);

                // Text, textarea and numeric pages share one EditText whose input type is chosen
                // below.
                EditText textField = (EditText) rootView.findViewById(R.id.activityTextField);
                textField.setEnabled(!_isReadOnly);
                if (activity.mMandatory && activity.mValue.isEmpty()) {
                    mandatoryLayout.setBackgroundColor(Color.RED);
                } else if (!activity.mMandatory && activity.mValue.isEmpty()) {
                    mandatoryLayout.setBackgroundColor(Color.GRAY);
                } else {
                    mandatoryLayout.setBackgroundColor(Color.GREEN);
                }
                TextView unitTextView = (TextView) rootView.findViewById(R.id.activityUnitTextView);
                _listView = (ListView) rootView.findViewById(R.id.activityListView);
                _listView.setVisibility(ListView.GONE);
                GridView gridView = (GridView) rootView.findViewById(R.id.photosGridView);
                gridView.setVisibility(ListView.GONE);
                TextView noImagesFoundText = (TextView) rootView.findViewById(R.id.noImagesFoundTextView);
                noImagesFoundText.setVisibility(TextView.GONE);

                if (activity.mType.equalsIgnoreCase(ActivityType.TEXT)) {
                    textField.setInputType(InputType.TYPE_CLASS_TEXT);
                    textField.setMaxLines(1);
                } else if (activity.mType.equalsIgnoreCase(ActivityType.NUMERIC)) {
                    // Numeric input accepts digits with a decimal point and a sign, e.g. -3.5;
                    // textarea gets a multi-line text field.
                    textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    textField.setMaxLines(1);
                } else {
                    textField.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                }

                // The unit label appears only when the entry defines one.
                if (!activity.mUnit.isEmpty()) {
                    unitTextView.setVisibility(TextView.VISIBLE);
                    unitTextView.setText(activity.mUnit);
                }

                textField.setVisibility(EditText.VISIBLE);
                // Same order as the barcode field: initial text first, watcher after.
                textField.setText(activity.mValue);
                textField.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Date date = new Date();
                        _dataChanged = true;
                        _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mValue = s.toString();
                        _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mUpdatedAt = date.getTime();
                        _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mSync = false;
                    }
                });
            } else if (activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX) ||
                    activity.mType.equalsIgnoreCase(ActivityType.RADIO) ||
                    activity.mType.equalsIgnoreCase(ActivityType.SELECT)) {

                ((TextView) rootView.findViewById(R.id.barcodeTextView)).setVisibility(TextView.GONE);
                // Option pages list the entry's options from a database cursor, multi-choice for
                // CHECKBOX and single-choice for RADIO and SELECT.
                View textLayout = rootView.findViewById(R.id.textLayout);
                textLayout.setVisibility(EditText.GONE);
                _listView = (ListView) rootView.findViewById(R.id.activityListView);
                _listView.setVisibility(ListView.VISIBLE);
                _listView.setEnabled(!_isReadOnly);
                GridView gridView = (GridView) rootView.findViewById(R.id.photosGridView);
                gridView.setVisibility(ListView.GONE);
                TextView noImagesFoundText = (TextView) rootView.findViewById(R.id.noImagesFoundTextView);
                noImagesFoundText.setVisibility(TextView.GONE);

                // The adapter owns this cursor; onDestroyView releases it.
                Cursor optionCursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchOptions(_wosId, _itemId, _taskId, _serviceId, _taskSequence, activity.mId);
                OptionAdapter objAdapter = null;
                if (activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX)) {
                    objAdapter = new OptionAdapter(getActivity(), optionCursor, 0, R.layout.option_multi_choice_list_item);
                    _listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                } else {
                    objAdapter = new OptionAdapter(getActivity(), optionCursor, 0, R.layout.option_single_choice_list_item);
                    _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                }
                _listView.setAdapter(objAdapter);

                // Checked rows come from getOptions by index, so its order must match the cursor
                // rows and mOptions, which the click handler indexes by position.
                boolean hasSelected = false;
                List<Option> optionsList = DBManager.getInstance().getTasksDbAdapter(getContext()).getOptions(_wosId, _itemId, _taskId, _serviceId, _taskSequence, activity.mId);
                for (int i = 0; i < optionsList.size(); i++) {
                    if (optionsList.get(i).mIsSelected) {
                        _listView.setItemChecked(i, true);
                        hasSelected = true;
                    }
                }

                // Same colour rule as text pages, with having a checked option in place of having
                // a value.
                if (activity.mMandatory && !hasSelected) {
                    mandatoryLayout.setBackgroundColor(Color.RED);
                } else if (!activity.mMandatory && !hasSelected) {
                    mandatoryLayout.setBackgroundColor(Color.GRAY);
                } else {
                    mandatoryLayout.setBackgroundColor(Color.GREEN);
                }

                // While a finger drags the list, the observation and info buttons are hidden if
                // this entry uses them, and any other scroll state shows them again.
                _listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            if (activity.mHasObs) {
                                _obsFloatButton.hide();
                            }
                            if (!activity.mInfo.isEmpty()) {
                                _infoFloatButton.hide();
                            }
                        } else {
                            if (activity.mHasObs) {
                                _obsFloatButton.show();
                            }
                            if (!activity.mInfo.isEmpty()) {
                                _infoFloatButton.show();
                            }
                        }
                    }
                });

                // ListView updates the row's checked state before calling this listener, so the
                // row's state is read as the option's new selection.
                _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                        Date date = new Date();

                        _dataChanged = true;
                        activity.mUpdatedAt = date.getTime();
                        activity.mSync = false;

                        if (activity.mType.equalsIgnoreCase(ActivityType.CHECKBOX)) {

                            // The checkbox value is the selected option ids joined by commas in
                            // list order, e.g. options 4, 7 and 9 with 4 and 9 checked give "4,9";
                            // none checked gives "".
                            List<String> idsList = new ArrayList<String>();
                            String valueResult = "";

                            _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mOptions.get(position).mIsSelected = ((CheckableLinearLayout) v).isChecked();
                            for (Option option : _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mOptions) {
                                if (option.mIsSelected) {
                                    idsList.add(String.valueOf(option.mId));
                                }
                            }

                            for (int i = 0; i < idsList.size(); i++) {
                                valueResult += idsList.get(i);
                                if (i < idsList.size() - 1) {
                                    valueResult += ",";
                                }
                            }

                            _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mValue = valueResult;
                        } else {
                            // Single choice: the tapped option is selected, every option with
                            // another id is cleared, and the value becomes that id, e.g. "7".
                            Option selected = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mOptions.get(position);
                            selected.mIsSelected = true;
                            for (Option option : _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mOptions) {
                                if (selected.mId != option.mId) {
                                    option.mIsSelected = false;
                                }
                            }
                            _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mValue = String.valueOf(selected.mId);
                        }
                    }
                });
            } else if (activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE) ||
                    activity.mType.equalsIgnoreCase(ActivityType.SIGNATURE_EMPLOYEE)) {

                ((TextView) rootView.findViewById(R.id.barcodeTextView)).setVisibility(TextView.GONE);
                // Signature pages list the entry's signatures; tapping one opens SignatureActivity
                // for that signer.
                View textLayout = rootView.findViewById(R.id.textLayout);
                textLayout.setVisibility(EditText.GONE);
                _listView = (ListView) rootView.findViewById(R.id.activityListView);
                _listView.setVisibility(ListView.VISIBLE);
                GridView gridView = (GridView) rootView.findViewById(R.id.photosGridView);
                gridView.setVisibility(ListView.GONE);
                TextView noImagesFoundText = (TextView) rootView.findViewById(R.id.noImagesFoundTextView);
                noImagesFoundText.setVisibility(TextView.GONE);

                // Cached in fields in the same way as on photo pages.
                mWosId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mWosId;
                mItemId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mItemId;
                mItemRootId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mItemRootId;
                mTaskId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mTaskId;
                mActivityId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mId;
                mServiceId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mServiceId;
                mTaskSequence = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mTaskServiceSequence;
                final String activityName = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mTitle;

                // The adapter holds the entry's own signature list, so updates from
                // onActivityResult show after notifyDataSetChanged.
                SignatureBaseAdapter objAdapter = new SignatureBaseAdapter(getContext(), activity.mSignatures);
                _listView.setAdapter(objAdapter);
                _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                        final Signature signature = (Signature) a.getItemAtPosition(position);
                        // A signature with user id 0 has no known signer, so a name is asked for
                        // first and stored on the signature before SignatureActivity opens.
                        if (signature.mUserId == 0L) {

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                            LayoutInflater inflater = getActivity().getLayoutInflater();

                            dialog.setTitle("Nome referente a assinatura");
                            dialog.setCancelable(false);
                            final View dialogview = inflater.inflate(R.layout.dialog_client, null);

                            EditText nameEditText = (EditText) dialogview.findViewById(R.id.pictureEditText);
                            nameEditText.setEnabled(!_isReadOnly);
                            // leave the field empty while the name is still the placeholder text
                            if (!signature.mUserName.equalsIgnoreCase("Assine aqui...")) {
                                nameEditText.setText(signature.mUserName);
                            }

                            dialog.setView(dialogview)
                                    // Add action buttons
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                            EditText nameEditText = (EditText) dialogview.findViewById(R.id.pictureEditText);
                                            signature.mUserName = nameEditText.getText().toString();

                                            Intent intent = new Intent(getContext(), SignatureActivity.class);
                                            intent.putExtra("com.alnozo.confirm821.WOS_ID", signature.mWosId);
                                            intent.putExtra("com.alnozo.confirm821.ITEM_ID", signature.mItemId);
                                            intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", signature.mItemRootId);
                                            intent.putExtra("com.alnozo.confirm821.TASK_ID", signature.mTaskId);
                                            intent.putExtra("com.alnozo.confirm821.ACTIVITY_ID", signature.mActivityId);
                                            intent.putExtra("com.alnozo.confirm821.USER_ID", signature.mUserId);
                                            intent.putExtra("com.alnozo.confirm821.USER_NAME", signature.mUserName);
                                            intent.putExtra("com.alnozo.confirm821.TASK_NAME", _taskName);
                                            intent.putExtra("com.alnozo.confirm821.ACTIVITY_NAME", activityName);
                                            intent.putExtra("com.alnozo.confirm821.LOCAL_PATH", signature.mLocalPath);
                                            intent.putExtra("com.alnozo.confirm821.SERVICE_KEY", signature.mServiceKey);
                                            intent.putExtra("com.alnozo.confirm821.SERVICE_ID", signature.mServiceId);
                                            intent.putExtra("com.alnozo.confirm821.TASK_SEQUENCE", signature.mTaskServiceSequence);
                                            intent.putExtra("com.alnozo.confirm821.READONLYMODE", _isReadOnly);

                                            // Started through the fragment with
                                            // RC_CLIENT_SIGNATURE, the code its onActivityResult
                                            // checks.
                                            startActivityForResult(intent, RC_CLIENT_SIGNATURE);
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.create().show();
                        } else {
                            // A known signer goes straight to SignatureActivity with the same
                            // extras.
                            Intent intent = new Intent(getContext(), SignatureActivity.class);
                            intent.putExtra("com.alnozo.confirm821.WOS_ID", signature.mWosId);
                            intent.putExtra("com.alnozo.confirm821.ITEM_ID", signature.mItemId);
                            intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", signature.mItemRootId);
                            intent.putExtra("com.alnozo.confirm821.TASK_ID", signature.mTaskId);
                            intent.putExtra("com.alnozo.confirm821.ACTIVITY_ID", signature.mActivityId);
                            intent.putExtra("com.alnozo.confirm821.USER_ID", signature.mUserId);
                            intent.putExtra("com.alnozo.confirm821.USER_NAME", signature.mUserName);
                            intent.putExtra("com.alnozo.confirm821.TASK_NAME", _taskName);
                            intent.putExtra("com.alnozo.confirm821.ACTIVITY_NAME", activityName);
                            intent.putExtra("com.alnozo.confirm821.LOCAL_PATH", signature.mLocalPath);
                            intent.putExtra("com.alnozo.confirm821.SERVICE_KEY", signature.mServiceKey);
                            intent.putExtra("com.alnozo.confirm821.SERVICE_ID", signature.mServiceId);
                            intent.putExtra("com.alnozo.confirm821.READONLYMODE", _isReadOnly);
                            intent.putExtra("com.alnozo.confirm821.TASK_SEQUENCE", signature.mTaskServiceSequence);

                            startActivityForResult(intent, RC_CLIENT_SIGNATURE);
                        }
                    }
                });
            } else if (activity.mType.equalsIgnoreCase(ActivityType.PHOTO)) {

                // Photo page: shows the entry's stored photos in a grid, or a notice when there
                // are none.
                Log.d("Confirm8", "Create View PHOTO =============================+++++++++++++++++++++");
                ((TextView) rootView.findViewById(R.id.barcodeTextView)).setVisibility(TextView.GONE);
                View textLayout = rootView.findViewById(R.id.textLayout);
                textLayout.setVisibility(EditText.GONE);
                _listView = (ListView) rootView.findViewById(R.id.activityListView);
                _listView.setVisibility(ListView.GONE);
                _gridView = (GridView) rootView.findViewById(R.id.photosGridView);
                _noImagesFoundText = (TextView) rootView.findViewById(R.id.noImagesFoundTextView);

                mWosId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mWosId;
                mItemId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mItemId;
                mItemRootId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mItemRootId;
                mTaskId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mTaskId;
                mActivityId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mId;
                mServiceId = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mServiceId;
                mTaskSequence = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mTaskServiceSequence;
                final String activityName = _activityList.get(getArguments().getInt(ARG_SECTION_NUMBER) - 1).mTitle;
                // Cursor over this activity's photo rows; later refreshes replace it through
                // changeCursor.
                Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchPhotos(mWosId, mItemId, mTaskId, mServiceId, mTaskSequence, mActivityId);

                _noImagesFoundText.setText("Nenhuma foto encontrada para esta atividade");
                if (cursor.getCount() > 0 == true) {
                    _gridView.setVisibility(GridView.VISIBLE);
                    _noImagesFoundText.setVisibility(TextView.GONE);
                } else {
                    _gridView.setVisibility(GridView.GONE);
                    _noImagesFoundText.setVisibility(TextView.VISIBLE);
                }

                // Kept in a field so the broadcast receiver and onDestroyView can swap or release
                // its cursor.
                _photosGridAdapter = new PhotosGridAdapter(getContext(), cursor, 0);
                _gridView.setAdapter(_photosGridAdapter);
                _gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView,
                                            int position, long id) {

                        // The grid item is the cursor moved to that row; only photos with a local
                        // path open, together with their title.
                        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                        String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));

                        if (localPath != null && !localPath.isEmpty()) {
                            Intent intent = new Intent(getContext(), ImageWebViewActivity.class);
                            intent.putExtra("com.alnozo.confirm821.LOCAL_PATH", localPath);
                            intent.putExtra("com.alnozo.confirm821.TITLE", title);

                            getContext().startActivity(intent);
                        }
                    }
                });
            }

            return rootView;
        }
    }

    /**
     * List adapter over a signature list it holds by reference, showing each signer's name and a
     * status icon.
     */
    public static class SignatureBaseAdapter extends BaseAdapter {
        Context _context;
        List<Signature> _signatures;

        public SignatureBaseAdapter(Context context, List<Signature> signatures) {
            _context = context;
            _signatures = signatures;
        }

        public int getCount() {
            return _signatures.size();
        }

        public Object getItem(int i) {
            return _signatures.get(i);
        }

        public long getItemId(int i) {
            // Returns the index of the first element equal to item i, which is i unless an earlier
            // element is equal to it.
            return _signatures.indexOf(getItem(i));
        }

        /**
         * Inflates a row only when no recycled view is given and keeps the found views in its tag,
         * so reused rows skip the lookups.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {

            ViewHolder holder;
            LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // reuses views
            if (view == null) {
                view = mInflater.inflate(R.layout.user_list_item, null);
                // configure view holder
                holder = new ViewHolder();
                holder.userName = (TextView) view.findViewById(R.id.usernameTextView);
                holder.statusImageView = (ImageView) view.findViewById(R.id.signatureStatusImageView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Signature signature = (Signature) getItem(i);

            holder.userName.setText(signature.mUserName);

            // The alert icon marks a signature with neither a local file nor a service key; either
            // one gives the complete icon. Both fields must be non-null.
            if (signature.mLocalPath.isEmpty() && signature.mServiceKey.isEmpty()) {
                holder.statusImageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.ic_alert));
            } else {
                holder.statusImageView.setImageDrawable(_context.getResources().getDrawable(R.drawable.ic_complete_status));
            }

            return view;
        }

        private class ViewHolder {
            TextView userName;
            ImageView statusImageView;
        }
    }

    /**
     * Cursor adapter for option rows; the caller picks the row layout, which must contain a
     * CheckedTextView with id text1, and like any CursorAdapter it needs an _id column.
     */
    public static class OptionAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private int _viewLayout;

        public OptionAdapter(Context context, Cursor c, int flags, int viewLayout) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _viewLayout = viewLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
            // Option titles may hold HTML and are rendered with Html.fromHtml.
            checkedTextView.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("title"))));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View retView = mInflater.inflate(_viewLayout, parent, false);
            return retView;
        }
    }

    /**
     * Cursor adapter for signer rows read from the user_name, local_path and service_key columns,
     * with the same icon rule as SignatureBaseAdapter.
     */
    public static class UserAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private int _viewLayout;

        public UserAdapter(Context context, Cursor c, int flags, int viewLayout) {
            super(context, c, flags);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _viewLayout = viewLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView textView = (TextView) view.findViewById(R.id.usernameTextView);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.signatureStatusImageView);
            String userName = cursor.getString(cursor.getColumnIndex("user_name"));
            String localPath = cursor.getString(cursor.getColumnIndex("local_path"));
            String serviceKey = cursor.getString(cursor.getColumnIndex("service_key"));

            // A null in either column would throw here, so these columns must hold strings.
            if (localPath.isEmpty() && serviceKey.isEmpty()) {
                statusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alert));
            } else {
                statusImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_complete_status));
            }

            textView.setText(userName);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View retView = mInflater.inflate(_viewLayout, parent, false);
            return retView;
        }
    }

    /**
     * Writes the whole in-memory list back and updates the sync status for _wosId behind a
     * non-cancelable progress dialog, then closes the screen.
     */
    private class updateTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog pDialog;

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread and writes the list as it stands, with edits from every
            // page.
            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateActivities(_activityList);
            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wosId, false, false, false);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // finish runs only after both writes have returned.
            pDialog.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(ActicityListActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Gravando informações...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Signs the station's user in again: posts the credentials as JSON to the URL passed to
     * execute and stores the returned device token.
     */
    public class UserLoginTask extends AsyncTask<String, Void, Boolean> {

        private final String mUser;
        private final String mPassword;
        private boolean mNetworkError = false;

        UserLoginTask(String user, String password) {
            mUser = user;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(String... url) {

            try {

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("username", mUser);
                // The password is passed through Utils.md5 before it goes into the request body.
                jsonObj.put("password", Utils.md5(mPassword));

                HTTPHelper helper = new HTTPHelper(ActicityListActivity.this, url[0]);
                String result = helper.makePostRequest(jsonObj.toString());

                // A null response counts as a network failure, which changes the error shown in
                // the retry dialog.
                if (result == null) {
                    mNetworkError = true;
                    return false;
                } else {
                    JSONObject resultJSON = new JSONObject(result);

                    // Any error_code in the answer counts as a rejected login; otherwise
                    // device_token must be present, or getString throws and the JSON handler below
                    // flags a network error.
                    if (resultJSON.has("error_code")) {
                        return false;
                    } else {
                        String deviceToken = resultJSON.getString("device_token");
                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationToken(deviceToken);
                    }
                }

                return true;
            } catch (JSONException e) {
                // An answer that is not JSON is no verdict on the password
                mNetworkError = true;
                Log.d("Confirm8", String.valueOf(e.getLocalizedMessage()));
            } catch (Exception e) {
                // Any other failure returns false with mNetworkError still false, so it shows as
                // an incorrect password.
                Log.d("Confirm8", String.valueOf(e.getLocalizedMessage()));
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure the sign-in dialog opens again with the error on the password field, and
            // its button starts a new task, so the dialog keeps returning until a login succeeds;
            // success shows nothing.
            if (!success) {
                final Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();

                AlertDialog.Builder dialog = new AlertDialog.Builder(ActicityListActivity.this);
                LayoutInflater inflater = ActicityListActivity.this.getLayoutInflater();

                dialog.setCancelable(false);
                final View dialogview = inflater.inflate(R.layout.dialog_signin, null);

                EditText userEditText = (EditText) dialogview.findViewById(R.id.username);
                userEditText.setText(station.mUserName);

                EditText passWordEditText = (EditText) dialogview.findViewById(R.id.password);
                passWordEditText.setError(getString(mNetworkError ? R.string.no_network_connection_toast : R.string.error_incorrect_password));
                passWordEditText.requestFocus();

                dialog.setView(dialogview)
                        // Add action buttons
                        .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                EditText passWordEditText = (EditText) dialogview.findViewById(R.id.password);
                                // The URL is built over https from the stored domain's host and
                                // port plus the login path.
                                new UserLoginTask(station.mUserName, passWordEditText.getText().toString()).execute("https://" +
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" +
                                        DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login");
                                dialog.dismiss();
                            }
                        });
                dialog.create().show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Sends a PUT with no body to the given URL, marks the station logged out whatever the
     * response, then opens LoginActivity and closes this screen.
     */
    private class SyncLogout extends AsyncTask<String, Void, Boolean> {

        ProgressDialog pDialog;

        @Override
        protected Boolean doInBackground(String... url) {
            HTTPHelper helper = new HTTPHelper(getApplicationContext(), url[0]);
            helper.makePutRequest(null);

            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateStationLoogedOut(true);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(ActicityListActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Saindo...");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Sends the stored check-in device logs one at a time, then stores the given photo through
     * PhotoKeyTask.
     */
    private class CheckinTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog pDialog;
        Photo _photo;

        CheckinTask(Photo photo) {
            _photo = photo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Each row goes out as a PUT to the check-in endpoint for its WOS id and is
                // deleted locally only after an answer without error_code.
                Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).fetchAllDeviceLogByType(DeviceLogType.CHECKIN);

                if (cursor != null && cursor.getCount() > 0) {

                    cursor.moveToFirst();

                    do {
                        int logId = cursor.getInt(cursor.getColumnIndex("_id"));

                        DeviceLog deviceLog = new DeviceLog();
                        deviceLog.mWosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                        deviceLog.mType = cursor.getString(cursor.getColumnIndex("type"));
                        deviceLog.mLatitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        deviceLog.mLongitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        deviceLog.mBattery = cursor.getInt(cursor.getColumnIndex("battery"));
                        deviceLog.mNetwork = cursor.getString(cursor.getColumnIndex("network"));

                        // updated_at is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss; a value
                        // that does not match leaves mUpdated_at unassigned and the log is still
                        // sent.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            deviceLog.mUpdated_at = format.parse(cursor.getString(cursor.getColumnIndex("updated_at")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        HTTPHelper helper = new HTTPHelper(getApplicationContext(), "https://" +
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" +
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/checkin/wos/" +
                                deviceLog.mWosId);
                        String result = helper.makePutRequest(new MessageSerialize(getParent()).deviceLogToJson(deviceLog));

                        // The first null or error answer ends the loop and returns false; logs not
                        // yet sent stay in the database.
                        if (result == null) {
                            return false;
                        } else {
                            JSONObject resultJSON = new JSONObject(result);

                            if (resultJSON.has("error_code")) {
                                return false;
                            } else {
                                DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).deleteDeviceLogById(logId);
                            }
                        }
                    } while (cursor.moveToNext());

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A reply that is not valid JSON is printed and the task still returns true.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();
            // The photo is stored whether or not the check-ins went through.
            new PhotoKeyTask(_photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(ActicityListActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Atualizando Status");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Inserts the photo row, clears the pending photo path, updates the sync status for _wosId,
     * then broadcasts refreshPhotoList so resumed photo pages query again.
     */
    private class PhotoKeyTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog pDialog;
        Photo _photo;

        PhotoKeyTask(Photo photo) {
            _photo = photo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).createPhoto(_photo);
            // Cleared only after the insert; the caption handler had already copied the path into
            // the photo.
            mCurrentPhotoPath = null;
            DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).updateWOSSyncStatus(_wosId, false, false, false);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            pDialog.dismiss();

            // Receivers registered in PlaceholderFragment.onResume for this action look for
            // PHOTO_UPDATED in the message extra.
            Intent intent = new Intent("refreshPhotoList");
            intent.putExtra("message", "PHOTO_UPDATED");
            android.support.v4.content.LocalBroadcastManager.getInstance(ActicityListActivity.this).sendBroadcast(intent);
        }

        @Override
        protected void onPreExecute() {

            pDialog = new ProgressDialog(ActicityListActivity.this);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Salvando a foto");
            pDialog.setCancelable(false);
            pDialog.show();
        }
    }

    /**
     * Each resume reads the station's token status; an expired or invalid token opens a
     * non-cancelable sign-in dialog whose button runs UserLoginTask against the stored domain.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();

        // verify if user has DEVICE_TOKEN_EXPIRED OR DEVICE_TOKEN_INVALID
        // if true, show login dialog
        if (station.mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_EXPIRED || station.mDeviceTokenStatus == MessageErrorCode.ERR_TOKEN_INVALID) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();

            dialog.setCancelable(false);
            final View dialogview = inflater.inflate(R.layout.dialog_signin, null);

            EditText userEditText = (EditText) dialogview.findViewById(R.id.username);
            userEditText.setText(station.mUserName);

            dialog.setView(dialogview)
                    // Add action buttons
                    .setPositiveButton("CONFIRMAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            EditText passWordEditText = (EditText) dialogview.findViewById(R.id.password);
                            new UserLoginTask(station.mUserName, passWordEditText.getText().toString()).execute("https://" +
                                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mHost + ":" +
                                    DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain().mPort + "/c8/v1/login");
                            dialog.dismiss();
                        }
                    });
            dialog.create().show();
        }
    }
}

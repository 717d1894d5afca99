package com.alnozo.confirm821.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.dao.Domain;
import com.alnozo.confirm821.dao.Station;
import com.alnozo.confirm821.db.DBManager;
import com.alnozo.confirm821.network.HTTPHelper;
import com.alnozo.confirm821.utils.Utils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private GoogleApiClient client;
    private FirebaseAnalytics mFirebaseAnalytics;
    private View mLoginFormView;
    private EditText mPasswordView;
    private View mProgressView;
    private String mToken;
    private AutoCompleteTextView mUserView;
    private EditText mDomainView;
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        DBManager.getInstance().getTasksDbAdapter(getApplicationContext());
        Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
        this.mToken = station != null ? station.mDeviceToken : null;
        if (this.mToken == null || station.mLoggedOut) {
            setContentView(R.layout.activity_login);
            this.mUserView = (AutoCompleteTextView) findViewById(R.id.user);
            this.mDomainView = (EditText) findViewById(R.id.domain);
            Domain domain = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain();
            if (domain != null) {
                this.mDomainView.setText(domain.mName);
            }
            if (station != null && !station.mUserName.isEmpty()) {
                this.mUserView.setText(station.mUserName);
            }
            this.mPasswordView = (EditText) findViewById(R.id.password);
            this.mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i != R.id.login && i != 0) {
                        return false;
                    }
                    LoginActivity.this.attemptLogin();
                    return true;
                }
            });
            ((Button) findViewById(R.id.email_sign_in_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity.this.attemptLogin();
                }
            });
            this.mLoginFormView = findViewById(R.id.login_form);
            this.mProgressView = findViewById(R.id.login_progress);
            this.client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
            return;
        }
        Log.v("Confirm8", "Token found, skipping login");
        startActivity(new Intent(getApplicationContext(), WOSListActivity.class));
        finish();
    }

    private void populateAutoComplete() {
        getLoaderManager().initLoader(0, null, this);
    }

    private void attemptLogin() {
        if (this.mAuthTask != null) {
            return;
        }
        this.mUserView.setError(null);
        this.mPasswordView.setError(null);
        String user = this.mUserView.getText().toString();
        String password = this.mPasswordView.getText().toString();
        String domain = this.mDomainView.getText().toString();
        View focusView = null;
        boolean cancel = false;
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            this.mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = this.mPasswordView;
            cancel = true;
        }
        if (TextUtils.isEmpty(user)) {
            this.mUserView.setError(getString(R.string.error_field_required));
            focusView = this.mUserView;
            cancel = true;
        } else if (!isUserValid(user)) {
            this.mUserView.setError(getString(R.string.error_invalid_email));
            focusView = this.mUserView;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
            return;
        }
        showProgress(true);
        String[] urls = new String[1];
        urls[0] = getString(R.string.host_domain_address_url) + "/c8/domain/client?domain=" + Uri.encode(domain.toLowerCase());
        new DomainTask(user, password, domain).execute(urls);
    }

    private boolean isUserValid(String str) {
        return !str.contains(" ");
    }

    private boolean isPasswordValid(String str) {
        return str.length() > 3;
    }

    @TargetApi(13)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= 13) {
            int integer = getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.mLoginFormView.setVisibility(show ? 8 : 0);
            this.mLoginFormView.animate().setDuration(integer).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    LoginActivity.this.mLoginFormView.setVisibility(show ? 8 : 0);
                }
            });
            this.mProgressView.setVisibility(show ? 0 : 8);
            this.mProgressView.animate().setDuration(integer).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    LoginActivity.this.mProgressView.setVisibility(show ? 0 : 8);
                }
            });
            return;
        }
        this.mProgressView.setVisibility(show ? 0 : 8);
        this.mLoginFormView.setVisibility(show ? 8 : 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(this, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), ProfileQuery.PROJECTION, "mimetype = ?", new String[]{"vnd.android.cursor.item/email_v2"}, "is_primary DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));
            cursor.moveToNext();
        }
        addEmailsToAutoComplete(emails);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void addEmailsToAutoComplete(List<String> list) {
        this.mUserView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, list));
    }

    public class UserLoginTask extends AsyncTask<String, Void, Boolean> {
        private boolean mNetworkError = false;
        private final String mUser;
        private final String mPassword;

        UserLoginTask(String user, String password) {
            this.mUser = user;
            this.mPassword = password;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("username", this.mUser);
                jSONObject.put("password", Utils.md5(this.mPassword));
                String response = new HTTPHelper(LoginActivity.this, urls[0]).makePostRequest(jSONObject.toString());
                if (response == null) {
                    this.mNetworkError = true;
                    return false;
                }
                JSONObject jSONObject2 = new JSONObject(response);
                if (jSONObject2.has("error_code")) {
                    return false;
                }
                Domain domain = DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).getDomain();
                Station station = DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).getStation();
                // Another user or domain than the stored one: clear all local data
                if (station != null && !station.mUserName.equals(this.mUser) || domain != null && station != null && !domain.mName.equals(station.mDomain)) {
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllClientGroup();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllWOS();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllItens();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllServices();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllTasks();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllActivities();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllOptions();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllUsers();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllSignatures();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllPhotos();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllDeviceLog();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllDeletedPhotoKey();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllTasksJson();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllDeletedTaskService();
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllItemProperties();
                }
                Station station2 = new Station();
                station2.mDeviceToken = jSONObject2.getString("device_token");
                station2.mDeviceTokenStatus = 0;
                station2.mInfo = jSONObject2.getJSONObject("user").getString("info");
                station2.mType = jSONObject2.getJSONObject("user").getString("type");
                station2.mUserName = this.mUser;
                station2.mLoggedOut = false;
                station2.mDomain = domain.mName;
                if (station != null && station.mUserName.equals(this.mUser) && domain != null && domain.mName.equals(station.mDomain)) {
                    station2.mSync = station.mSync;
                    station2.mFilterDateBegin = station.mFilterDateBegin;
                    station2.mFilterDateEnd = station.mFilterDateEnd;
                } else {
                    // Default filter: the whole current day
                    station2.mSync = false;
                    Date date = new Date();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String dayBegin = simpleDateFormat.format(date) + "T00:00:00";
                    String dayEnd = simpleDateFormat.format(date) + "T23:59:59";
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        station2.mFilterDateBegin = simpleDateFormat2.parse(dayBegin).getTime();
                        station2.mFilterDateEnd = simpleDateFormat2.parse(dayEnd).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllStations();
                DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).createStation(station2);
                LoginActivity.this.mFirebaseAnalytics.setUserProperty("domain", DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).getDomain().mHost);
                LoginActivity.this.mFirebaseAnalytics.setUserProperty("username", this.mUser);
                return true;
            } catch (JSONException e) {
                // An answer that is not JSON is no verdict on the password
                this.mNetworkError = true;
                Log.d("Confirm8", String.valueOf(e.getLocalizedMessage()));
                return false;
            } catch (Exception e) {
                Log.d("Confirm8", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            LoginActivity.this.mAuthTask = null;
            LoginActivity.this.showProgress(false);
            if (bool.booleanValue()) {
                Intent intent = new Intent(LoginActivity.this.getApplicationContext(), WOSListActivity.class);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.finish();
                return;
            }
            LoginActivity.this.mPasswordView.setError(LoginActivity.this.getString(this.mNetworkError ? R.string.no_network_connection_toast : R.string.error_incorrect_password));
            LoginActivity.this.mPasswordView.requestFocus();
        }

        @Override
        protected void onCancelled() {
            LoginActivity.this.mAuthTask = null;
            LoginActivity.this.showProgress(false);
        }
    }

    private interface ProfileQuery {
        int ADDRESS = 0;
        int IS_PRIMARY = 1;
        String[] PROJECTION = {"data1", "is_primary"};
    }

    public class DomainTask extends AsyncTask<String, Void, Boolean> {
        private boolean mNetworkError = false;
        private final String mUser;
        private final String mPassword;
        private final String mDomain;

        DomainTask(String user, String password, String domain) {
            this.mUser = user;
            this.mPassword = password;
            this.mDomain = domain;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                String makeGetDomainRequest = new HTTPHelper(LoginActivity.this, urls[0]).makeGetDomainRequest();
                if (makeGetDomainRequest == null) {
                    this.mNetworkError = true;
                    return false;
                }
                JSONObject jSONObject = new JSONObject(makeGetDomainRequest);
                if (jSONObject.has("domain") && !jSONObject.isNull("domain")) {
                    JSONObject jSONObject2 = jSONObject.getJSONObject("domain");
                    if (jSONObject2.length() == 0) {
                        return false;
                    }
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllDomains();
                    Domain domain = new Domain();
                    domain.mName = this.mDomain;
                    domain.mClientName = jSONObject2.isNull("client_name") ? "" : jSONObject2.getString("client_name");
                    domain.mHost = jSONObject2.isNull("host") ? "" : jSONObject2.getString("host");
                    domain.mPort = jSONObject2.isNull("port") ? 0 : jSONObject2.getInt("port");
                    domain.mServiceKey = jSONObject2.isNull("logo_image_key") ? "" : jSONObject2.getString("logo_image_key");
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).createDomain(domain);
                    return true;
                }
                return false;
            } catch (JSONException e) {
                Log.d("Confirm8", String.valueOf(e.getLocalizedMessage()));
                return false;
            } catch (Exception e2) {
                Log.d("Confirm8", String.valueOf(e2.getLocalizedMessage()));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            if (bool.booleanValue()) {
                LoginActivity.this.mAuthTask = new UserLoginTask(this.mUser, this.mPassword);
                UserLoginTask userLoginTask = LoginActivity.this.mAuthTask;
                String[] urls = new String[1];
                urls[0] = "https://" + DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).getDomain().mPort + "/c8/v1/login";
                userLoginTask.execute(urls);
                return;
            }
            LoginActivity.this.showProgress(false);
            if (this.mNetworkError) {
                Toast.makeText(LoginActivity.this, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
            } else {
                LoginActivity.this.mDomainView.setError(LoginActivity.this.getString(R.string.error_incorrect_domain));
            }
            LoginActivity.this.mDomainView.requestFocus();
        }

        @Override
        protected void onCancelled() {
            LoginActivity.this.showProgress(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.client.connect();
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Login Page", Uri.parse("http://host/path"), Uri.parse("android-app://com.alnozo.confirm821/http/host/path"));
        AppIndex.AppIndexApi.start(this.client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Login Page", Uri.parse("http://host/path"), Uri.parse("android-app://com.alnozo.confirm821/http/host/path"));
        AppIndex.AppIndexApi.end(this.client, viewAction);
        this.client.disconnect();
    }
}

/*
 * Decides at start-up whether login is needed. A stored station that has a device token and is not
 * marked logged out sends the user straight to WOSListActivity. Otherwise a form is shown and
 * attemptLogin runs a two-step chain. First DomainTask fetches the typed domain from the host
 * domain address and stores it as the Domain row. Then its onPostExecute starts UserLoginTask
 * against the stored host and port, which posts the credentials, wipes local tables when the user
 * or domain changed, and replaces the station with the new token. Both tasks report back on the
 * main thread, where they hide the progress view and either navigate or mark a field with an
 * error.
 */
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
import android.view.inputmethod.EditorInfo;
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
    /**
     * The app indexing client is built only on the login-form path of onCreate, connected in
     * onStart and disconnected in onStop.
     */
    private GoogleApiClient client;
    private FirebaseAnalytics mFirebaseAnalytics;
    private View mLoginFormView;
    private EditText mPasswordView;
    private View mProgressView;
    /**
     * Holds the device token of the stored station read in onCreate, or null when there is no
     * station.
     */
    private String mToken;
    private AutoCompleteTextView mUserView;
    private EditText mDomainView;
    /**
     * Non-null while a UserLoginTask is running, and attemptLogin returns early in that case. It
     * is set only after the domain lookup succeeds, and both onPostExecute and onCancelled reset
     * it to null.
     */
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // The returned adapter is not kept; every later database access fetches it again through
        // DBManager.getInstance().
        DBManager.getInstance().getTasksDbAdapter(getApplicationContext());
        Station station = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getStation();
        this.mToken = station != null ? station.mDeviceToken : null;
        // The form is shown when there is no token or the station is marked logged out. The
        // station is non-null in the second test, because a null station always yields a null
        // token and the first test short-circuits.
        if (this.mToken == null || station.mLoggedOut) {
            setContentView(R.layout.activity_login);
            this.mUserView = (AutoCompleteTextView) findViewById(R.id.user);
            this.mDomainView = (EditText) findViewById(R.id.domain);
            Domain domain = DBManager.getInstance().getTasksDbAdapter(getApplicationContext()).getDomain();
            // The stored domain name and user name are put into the form, so a logged-out user
            // only has to retype the password; mUserName must be non-null because isEmpty is
            // called on it.
            if (domain != null) {
                this.mDomainView.setText(domain.mName);
            }
            if (station != null && !station.mUserName.isEmpty()) {
                this.mUserView.setText(station.mUserName);
            }
            this.mPasswordView = (EditText) findViewById(R.id.password);
            this.mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Reacts to the IME action whose id matches R.id.login, or to IME_NULL, which
                    // an Enter key reports; any other action returns false so the default handling
                    // still runs.
                    if (actionId != R.id.login && actionId != EditorInfo.IME_NULL) {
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
        // With a usable token the activity starts the list screen and finishes itself, so Back
        // does not return to the login screen.
        Log.v("Confirm8", "Token found, skipping login");
        startActivity(new Intent(getApplicationContext(), WOSListActivity.class));
        finish();
    }

    /**
     * Starts loader 0 with this activity as the callback, which fills the user field's suggestions
     * through onCreateLoader and onLoadFinished.
     */
    private void populateAutoComplete() {
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Validates the form and then starts the domain lookup; the credential post follows only from
     * DomainTask.onPostExecute.
     */
    private void attemptLogin() {
        if (this.mAuthTask != null) {
            return;
        }
        // Old errors are cleared so that only the problems found in this attempt are shown.
        this.mUserView.setError(null);
        this.mPasswordView.setError(null);
        String user = this.mUserView.getText().toString();
        String password = this.mPasswordView.getText().toString();
        String domain = this.mDomainView.getText().toString();
        View focusView = null;
        boolean cancel = false;
        // An empty password passes this check and is sent as it is; only a non-empty password
        // shorter than four characters is rejected, so "abc" fails and "abcd" passes.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            this.mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = this.mPasswordView;
            cancel = true;
        }
        // The user check runs after the password check, so when both fail focusView ends up on the
        // user field while both errors stay shown.
        if (TextUtils.isEmpty(user)) {
            this.mUserView.setError(getString(R.string.error_field_required));
            focusView = this.mUserView;
            cancel = true;
        } else if (!isUserValid(user)) {
            this.mUserView.setError(getString(R.string.error_invalid_email));
            focusView = this.mUserView;
            cancel = true;
        }
        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) {
            focusView.requestFocus();
            return;
        }
        showProgress(true);
        // The domain is lowercased and URL-encoded before it goes into the query, so "My Domain"
        // is sent as my%20domain, and an empty field is sent as an empty value. mAuthTask stays
        // null during this lookup.
        new DomainTask(user, password, domain).execute(getString(R.string.host_domain_address_url) + "/c8/domain/client?domain=" + Uri.encode(domain.toLowerCase()));
    }

    private boolean isUserValid(String user) {
        // Only a space is rejected; any other string passes, including one without an @.
        return !user.contains(" ");
    }

    private boolean isPasswordValid(String password) {
        // Requires strictly more than three characters, so four is the minimum length.
        return password.length() > 3;
    }

    /**
     * Swaps the form and the progress view. On API 13 and later it also fades their alpha over the
     * platform's short animation time.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // Visibility is set both before the fade and again in the end listener, so the view
            // ends in the requested state.
            this.mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            this.mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    LoginActivity.this.mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            this.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    LoginActivity.this.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
            return;
        }
        // Before API 13 the two views are swapped without animation.
        this.mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        this.mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the device owner's profile rows of the email type with the primary address
        // first; ProfileQuery.PROJECTION puts the address in column 0.
        return new CursorLoader(this, Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), ProfileQuery.PROJECTION, "mimetype = ?", new String[]{"vnd.android.cursor.item/email_v2"}, "is_primary DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<String> emails = new ArrayList<>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop runs zero times
        // and the adapter is set with an empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS));
            cursor.moveToNext();
        }
        addEmailsToAutoComplete(emails);
    }

    /**
     * Nothing keeps the cursor after onLoadFinished, because the addresses were copied into a
     * list, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void addEmailsToAutoComplete(List<String> emails) {
        this.mUserView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails));
    }

    /**
     * Posts the credentials to the URL passed to execute and, on success, rewrites the stored
     * station. doInBackground runs off the main thread and the callbacks run on it.
     */
    public class UserLoginTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set when no response arrives or when the response or a field in it cannot be read as
         * JSON. onPostExecute then shows the network message instead of the incorrect-password
         * one.
         */
        private boolean mNetworkError = false;
        private final String mUser;
        private final String mPassword;

        UserLoginTask(String user, String password) {
            this.mUser = user;
            this.mPassword = password;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            JSONObject jsonCredentials = new JSONObject();
            try {
                jsonCredentials.put("username", this.mUser);
                // The password is sent as Utils.md5 of the typed text.
                jsonCredentials.put("password", Utils.md5(this.mPassword));
                String response = new HTTPHelper(LoginActivity.this, urls[0]).makePostRequest(jsonCredentials.toString());
                // A null response counts as a network error rather than a rejected login.
                if (response == null) {
                    this.mNetworkError = true;
                    return false;
                }
                JSONObject jsonResponse = new JSONObject(response);
                // Any error_code key, whatever its value, counts as a rejected login and leaves
                // the stored data untouched.
                if (jsonResponse.has("error_code")) {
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
                Station newStation = new Station();
                // The token and the user's info and type come from the response; a missing key
                // makes getString throw JSONException, which ends the attempt as a network error.
                newStation.mDeviceToken = jsonResponse.getString("device_token");
                newStation.mDeviceTokenStatus = 0;
                newStation.mInfo = jsonResponse.getJSONObject("user").getString("info");
                newStation.mType = jsonResponse.getJSONObject("user").getString("type");
                newStation.mUserName = this.mUser;
                newStation.mLoggedOut = false;
                // The domain was read after DomainTask stored it, so mName is the domain just
                // looked up.
                newStation.mDomain = domain.mName;
                // The same user on the same domain keeps the previous sync flag and date filter;
                // any other case starts over.
                if (station != null && station.mUserName.equals(this.mUser) && domain != null && domain.mName.equals(station.mDomain)) {
                    newStation.mSync = station.mSync;
                    newStation.mFilterDateBegin = station.mFilterDateBegin;
                    newStation.mFilterDateEnd = station.mFilterDateEnd;
                } else {
                    // Default filter: the whole current day
                    newStation.mSync = false;
                    Date date = new Date();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // If the formatted day is D, the strings become DT00:00:00 and DT23:59:59,
                    // which are parsed in the device's default time zone into epoch milliseconds
                    // for the start and end of that day.
                    String dayBegin = simpleDateFormat.format(date) + "T00:00:00";
                    String dayEnd = simpleDateFormat.format(date) + "T23:59:59";
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        newStation.mFilterDateBegin = dateTimeFormat.parse(dayBegin).getTime();
                        newStation.mFilterDateEnd = dateTimeFormat.parse(dayEnd).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // All stations are deleted before the new one is created, so the new station is
                // the only row left.
                DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllStations();
                DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).createStation(newStation);
                // The host read back here is the one DomainTask stored, and it is set together
                // with the user name as analytics user properties.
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
        protected void onPostExecute(Boolean success) {
            // Clearing mAuthTask first lets the user try again after a failure.
            LoginActivity.this.mAuthTask = null;
            LoginActivity.this.showProgress(false);
            // success is always non-null here, because every return in doInBackground yields a
            // boolean literal.
            if (success) {
                Intent intent = new Intent(LoginActivity.this.getApplicationContext(), WOSListActivity.class);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.finish();
                return;
            }
            // One field reports both kinds of failure: the network text when mNetworkError is set,
            // otherwise the incorrect-password text.
            LoginActivity.this.mPasswordView.setError(LoginActivity.this.getString(this.mNetworkError ? R.string.no_network_connection_toast : R.string.error_incorrect_password));
            LoginActivity.this.mPasswordView.requestFocus();
        }

        @Override
        protected void onCancelled() {
            LoginActivity.this.mAuthTask = null;
            LoginActivity.this.showProgress(false);
        }
    }

    /**
     * Column indices into PROJECTION: ADDRESS is data1 at 0 and IS_PRIMARY is at 1, in the order
     * the array lists them.
     */
    private interface ProfileQuery {
        int ADDRESS = 0;
        int IS_PRIMARY = 1;
        String[] PROJECTION = {"data1", "is_primary"};
    }

    /**
     * Looks up the typed domain, stores its connection details as the only Domain row, and on
     * success chains into UserLoginTask.
     */
    public class DomainTask extends AsyncTask<String, Void, Boolean> {
        /**
         * In this task it is set only when no response arrives at all.
         */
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
                String response = new HTTPHelper(LoginActivity.this, urls[0]).makeGetDomainRequest();
                if (response == null) {
                    this.mNetworkError = true;
                    return false;
                }
                JSONObject jsonResponse = new JSONObject(response);
                // A missing key, a JSON null or an empty object all count as an unknown domain
                // rather than a network error.
                if (jsonResponse.has("domain") && !jsonResponse.isNull("domain")) {
                    JSONObject jsonDomain = jsonResponse.getJSONObject("domain");
                    if (jsonDomain.length() == 0) {
                        return false;
                    }
                    // Old domains are deleted only after a usable answer arrives, so a failed
                    // lookup keeps the previous domain in place.
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).deleteAllDomains();
                    Domain domain = new Domain();
                    // mName keeps the text as typed, not the lowercased form sent in the URL.
                    domain.mName = this.mDomain;
                    // isNull is also true for an absent key, so both missing and null fields fall
                    // back to an empty string or to port 0.
                    domain.mClientName = jsonDomain.isNull("client_name") ? "" : jsonDomain.getString("client_name");
                    domain.mHost = jsonDomain.isNull("host") ? "" : jsonDomain.getString("host");
                    domain.mPort = jsonDomain.isNull("port") ? 0 : jsonDomain.getInt("port");
                    domain.mServiceKey = jsonDomain.isNull("logo_image_key") ? "" : jsonDomain.getString("logo_image_key");
                    DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).createDomain(domain);
                    return true;
                }
                return false;
            } catch (JSONException e) {
                Log.d("Confirm8", String.valueOf(e.getLocalizedMessage()));
                return false;
            } catch (Exception e) {
                Log.d("Confirm8", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                LoginActivity.this.mAuthTask = new UserLoginTask(this.mUser, this.mPassword);
                LoginActivity.this.mAuthTask.execute("https://" + DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).getDomain().mHost + ":" + DBManager.getInstance().getTasksDbAdapter(LoginActivity.this.getApplicationContext()).getDomain().mPort + "/c8/v1/login");
                return;
            }
            // The progress view is hidden here because no login task follows a failed lookup.
            LoginActivity.this.showProgress(false);
            // A network failure shows a toast while an unknown domain marks the domain field;
            // focus moves to the domain field in both cases.
            if (this.mNetworkError) {
                Toast.makeText(LoginActivity.this, R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
            } else {
                LoginActivity.this.mDomainView.setError(LoginActivity.this.getString(R.string.error_incorrect_domain));
            }
            LoginActivity.this.mDomainView.requestFocus();
        }

        /**
         * Unlike UserLoginTask.onCancelled there is no mAuthTask to clear, because it is never set
         * during the lookup.
         */
        @Override
        protected void onCancelled() {
            LoginActivity.this.showProgress(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects the client before reporting that the view started; onStop ends the view first
        // and disconnects afterwards.
        this.client.connect();
        // The same action, with the same title and URIs, is built again in onStop so that start
        // and end describe the same view.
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

/*
 * Supplies an Api that GoogleApiClient accepts, whose LocalClient reports a successful binding at
 * once without contacting any service, and an AppIndexApi that only logs each viewed action.
 */
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Stand-in for Google App Indexing (a Google service, not served here). API is a real Api that the
 * real GoogleApiClient accepts: its client connects at once, locally; AppIndexApi logs the viewed
 * actions and sends nothing.
 */
public final class AppIndex {

    public interface AppIndexApi {
        /**
         * Unlike the public App Indexing API, whose start and end return a PendingResult of Status
         * and record the action through Google Play services, these return nothing and only write
         * the action to the log.
         */
        void start(GoogleApiClient client, Action action);

        void end(GoogleApiClient client, Action action);
    }

    private static final Api.ClientKey<LocalClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API",
            new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                               GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                    return new LocalClient(looper);
                }
            }, CLIENT_KEY);

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "start " + action.type + " " + action.title + " " + action.appUri);
        }

        @Override
        public void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", "end " + action.type + " " + action.title + " " + action.appUri);
        }
    };

    private static final class LocalClient implements Api.Client {
        private final Handler mHandler;
        private boolean mConnected;

        LocalClient(Looper looper) {
            mHandler = new Handler(looper);
        }

        @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            mConnected = true;
            // the real client reports the binding on the GoogleApiClient's own thread
            mHandler.post(() -> callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
        }
        @Override public void disconnect() { mConnected = false; }
        @Override public boolean isConnected() { return mConnected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}

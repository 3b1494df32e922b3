/*
 * Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (the real client
 * needs the Play services app). The stand-in is that service and is always there: connect()
 * succeeds, delivering onConnected on the main looper; a client built with enableAutoManage
 * connects when its activity starts and disconnects when it stops.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended, while the library's client calls it when
         * its link to the service drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        /** Every API is served by the stand-in, so nothing is recorded. */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** The stand-in's connection does not fail, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The listener is dropped because nothing here fails; the library's client hands it
         * connection errors that cannot be resolved.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, callbacks);
            if (autoManageActivity != null) {
                client.manageWith(autoManageActivity);
            }
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private final Runnable connectDone = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Always succeeds by posting onConnected, where the library's connect can end in
     * onConnectionFailed when Play services is missing, disabled or out of date.
     */
    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        handler.post(connectDone);
    }

    public void disconnect() {
        handler.removeCallbacks(connectDone);
        connecting = false;
        connected = false;
        for (Runnable action : new ArrayList<>(disconnectActions)) {
            action.run();
        }
        disconnectActions.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Runs action at the next disconnect; the APIs end what they started for this client so
     * (the location stand-in its updates).
     */
    public void onDisconnect(Runnable action) {
        disconnectActions.add(action);
    }

    private void manageWith(final FragmentActivity activity) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity) connect();
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) disconnect();
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}

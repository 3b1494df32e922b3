/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: a Service told when
 * this install's token changes. The stand-in's token is made once and never changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

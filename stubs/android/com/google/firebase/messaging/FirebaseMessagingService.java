/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (the real one
 * needs Firebase's servers): a Service that receives pushes. Whoever plays Firebase delivers a
 * push by calling onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

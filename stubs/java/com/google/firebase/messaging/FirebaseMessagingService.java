// Stand-in for Firebase Messaging's FirebaseMessagingService: a Service whose subclasses receive push
// messages and new tokens. Nothing delivers pushes here; tests call onMessageReceived themselves.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
        Log.d("FirebaseMessaging(stand-in)", "onNewToken " + token);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase Messaging's FirebaseMessaging: hands out a registration token generated once per
// process through a finished Task.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            Log.d("FirebaseMessaging(stand-in)", "generated token " + token);
        }
        return Tasks.forResult(token);
    }
}

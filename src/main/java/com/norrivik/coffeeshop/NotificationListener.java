/*
 * Hooks into Firebase Cloud Messaging by extending FirebaseMessagingService, which hands incoming
 * push messages to onMessageReceived.
 */
package com.norrivik.coffeeshop;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationListener extends FirebaseMessagingService {

    private static final String TAG = "Firebase_MSG";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    private void sendNotification(String body) {


    }




}

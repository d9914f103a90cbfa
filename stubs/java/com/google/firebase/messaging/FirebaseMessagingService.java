// Stand-in for FirebaseMessagingService of Firebase Cloud Messaging (com.google.firebase), not the real library.
// A push reaches the app by a call to onMessageReceived with the RemoteMessage it carries.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each push message; subclasses handle it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

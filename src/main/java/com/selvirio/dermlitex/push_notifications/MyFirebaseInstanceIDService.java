package com.selvirio.dermlitex.push_notifications;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.selvirio.dermlitex.Utils.AppPreferenceManager;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the InstanceID token is generated or updated; stores the new token
     * in the app preferences.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        AppPreferenceManager.initializePreferenceManager(this);
        // The preference manager is initialized first because this service can run before anything
        // else has set it up.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Readers of the token must use this same "app_token" key.
        AppPreferenceManager.setString("app_token", refreshedToken);

        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }
}

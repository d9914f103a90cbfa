// Stand-in for AuthActivity of the Dropbox Android SDK v1 (com.dropbox.client2), not the real library.
// The stand-in session is already linked when this opens, so it just closes and returns to the caller.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

/*
 * Stands in front of CameraActivity: it checks the storage-write and camera permissions, requests
 * the missing ones with request code 2, and on the result either starts CameraActivity or shows a
 * toast. Each outcome ends with finish. The ComingFrom and IsArea extras it receives are passed on
 * unchanged and default to empty strings when absent. The static isPermissionActivityOnTop flag is
 * raised while the system dialog is pending and cleared three seconds after the answer arrives.
 */
package com.selvirio.dermlitex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PermissionActivity extends Activity {

    /**
     * Static, so other code can test it without an instance. It is true from the permission
     * request until three seconds after the result, and false straight away when nothing needs
     * asking.
     */
    public static boolean isPermissionActivityOnTop = false;
    /**
     * Empty strings unless the launching intent carries the matching extras.
     */
    String comingFrom = "",isArea="";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES
                .LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams
                    .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ECB045"));
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("ComingFrom")) {
                comingFrom = getIntent().getStringExtra("ComingFrom");
            }

            if (getIntent().hasExtra("IsArea")) {
                isArea = getIntent().getStringExtra("IsArea");
            }
        }

        // Collects only the permissions not yet granted, so an empty list means both are held and
        // the request is skipped.
        List<String> listPermissionsNeeded = new ArrayList<String>();

        int storage = ContextCompat.checkSelfPermission(getApplicationContext(),
                WRITE_EXTERNAL_STORAGE);
        int camera_available = ContextCompat.checkSelfPermission
                (getApplicationContext(), CAMERA);

        if (storage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(WRITE_EXTERNAL_STORAGE);
        }

        if (camera_available != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(CAMERA);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            isPermissionActivityOnTop = true;
            // Request code 2 is not checked in onRequestPermissionsResult, which handles any
            // result the same way.
            ActivityCompat.requestPermissions(PermissionActivity.this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    2);

        } else {
            Intent intent = new Intent(getApplicationContext(),
                    CameraActivity.class);
            intent.putExtra("ComingFrom", comingFrom);
            intent.putExtra("IsArea", isArea);
            startActivity(intent);
            finish();

            // finish does not stop this method, so the flag is still cleared.
            isPermissionActivityOnTop = false;
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String
            permissions[], int[] grantResults) {

        // Starts true only when there are results, so an empty array from an interrupted request
        // counts as denied. Example: results granted and denied give false, since a single denial
        // is enough.
        boolean isPermitted = grantResults.length > 0;
        for (int i = 0; grantResults.length > i; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isPermitted = false;
            }
        }

        // The Timer task runs on a background thread, so the flag reset is posted to the UI
        // thread; cancelling the Timer after its one run ends that thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PermissionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Permission block, Permission " +
                                "activty");
                        isPermissionActivityOnTop = false;
                    }
                });
                timer.cancel();
            }
        },3000);

        // Both paths finish this activity; on denial the user returns to the previous screen with
        // a toast.
        if (isPermitted) {
            // Permission GRANTED
            Intent intent = new Intent(getApplicationContext(),
                    CameraActivity.class);
            intent.putExtra("ComingFrom", comingFrom);
            intent.putExtra("IsArea", isArea);
            startActivity(intent);
            finish();
        } else { // Permission DENY
            Toast.makeText(getApplicationContext(), "Please Grant Permission(s)",
                    Toast.LENGTH_LONG).show();

            System.out.println("Permission denial block");

            finish();

        }
    }
}

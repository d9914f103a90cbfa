/*
 * Screen that checks three text fields and builds the shared sign-up request, then moves on. It
 * never sends a request itself.
 */
package com.selvirio.dermlitex;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.selvirio.dermlitex.RequestModels.SignupRequestModel;
import com.selvirio.dermlitex.managers.AppManager;

/**
 * First sign-up step. It collects e-mail, username and password, fills the static request model
 * that SignUpFinalStepActivity completes and sends, and opens that screen.
 */
public class SignUpActivity extends BaseActivity {

    /**
     * Read and completed by SignUpFinalStepActivity.
     */
    public static SignupRequestModel signupRequestModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        ((TextView) findViewById(R.id.tv_left)).setText("Back");
        ((TextView) findViewById(R.id.tv_center)).setText("Signup | Step 1 of 2");

        // Going back closes this screen only; a request model built on an earlier tap stays in the
        // static field.
        findViewById(R.id.tv_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToFinalStep();
            }
        });
    }

    /**
     * Input is read raw, so whitespace-only text passes, since only an exact empty string is
     * rejected. The checks run in the order email, username, password, so only the first empty
     * field is reported.
     */
    void moveToFinalStep() {
        String email = ((EditText) findViewById(R.id.et_email)).getText().toString();
        String username = ((EditText) findViewById(R.id.et_username)).getText().toString();
        String password = ((EditText) findViewById(R.id.et_password)).getText().toString();

        if (email.equals("")) {
            showMessage(this, "Please enter a valid email");
            return;
        }
        if (username.equals("")) {
            showMessage(this, "Please enter a valid username");
            return;
        }
        if (password.equals("")) {
            showMessage(this, "Please enter a valid password");
            return;
        }

        // Hashed as LoginActivity hashes it, so the new user can sign in with the same password.
        signupRequestModel = new SignupRequestModel();
        signupRequestModel.setEmail(email);
        signupRequestModel.setUsername(username);
        signupRequestModel.setPassword(AppManager.getInstance().MD5_Hash(password));
        signupRequestModel.setDevice_type("android");
        // device_udid is this device's Settings.Secure ANDROID_ID.
        signupRequestModel.setDevice_udid(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));

        // Each successful tap replaces the static model before the next screen opens, so the final
        // step sees the latest input.
        startActivity(new Intent(SignUpActivity.this, SignUpFinalStepActivity.class));
    }
}

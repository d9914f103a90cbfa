package com.selvirio.dermlitex;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.selvirio.dermlitex.ResponseModels.SharingRecipientUser;

/**
 * Shows the details of the sharing recipient handed over in the static field below.
 */
public class ViewUserActivity extends BaseActivity {

    /**
     * Set by SharingRecipientsListAdapter before this screen starts. Names, date of birth and
     * gender are still encrypted as the server sent them.
     */
    public static SharingRecipientUser sharingRecipientUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_user);

        findViewById(R.id.tv_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SharingRecipientUser user = sharingRecipientUser;
        ((TextView) findViewById(R.id.tv_username)).setText("Username: " + user.getUsername());
        ((TextView) findViewById(R.id.tv_name)).setText("Name: " + MainActivity.decryptIt(user.getFirst_name())
                + " " + MainActivity.decryptIt(user.getLast_name()));
        ((TextView) findViewById(R.id.tv_email)).setText("Email: " + user.getEmail());
        ((TextView) findViewById(R.id.tv_dob)).setText("Date of birth: " + MainActivity.decryptIt(user.getDate_of_birth()));
        ((TextView) findViewById(R.id.tv_gender)).setText("Gender: " + MainActivity.decryptIt(user.getGender()));
    }
}

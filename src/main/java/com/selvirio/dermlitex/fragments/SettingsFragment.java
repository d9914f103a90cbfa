/*
 * Shows the user's stored settings from the local database, writes each change back to the first
 * Settings row and flags the app for sync. It also manages Dropbox login state and shows a count
 * of blocked users. onViewCreated loads the rows and calls fillSettings, which binds every switch
 * and label to its listener. Each listener calls updateSettings, which rebuilds every flag from
 * the current widget states and not just the one that changed. onResume fetches the blocked-user
 * count from the server and completes any pending Dropbox login. The static fields keep their
 * values across instances of the fragment.
 */
package com.selvirio.dermlitex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.RequestModels.FetchBlockedUsersRequest;
import com.selvirio.dermlitex.RequestModels.RequestModelHelpers.GetBlockUsers;
import com.selvirio.dermlitex.ResponseModels.FetchBlockedUsersResponseModel;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.Utils.RequestUtils;
import com.selvirio.dermlitex.adapters.DialogAdapter;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends Fragment {

    /**
     * Rows loaded from DatabaseManager; only index 0 is ever read or written, and fillSettings
     * reloads the list.
     */
    List<Settings> settings;
    /**
     * Points at the most recent instance from onViewCreated and is not cleared in this class.
     */
    public static SettingsFragment settingsFragment;
    TextView tvBlockList;
    public static TextView tvLoginDropbox = null;
    /**
     * Count from the last successful fetch; stays 0 until a fetch succeeds.
     */
    public int numberOfBlockedUsers = 0;
    /**
     * Static, so the label assigned in fillSettings is the one the dialog's Done handler and the
     * tap listener read and write.
     */
    public static TextView tvReminderIn;
    /**
     * Set in onViewCreated and cleared in onDestroy; onPause checks it only to decide whether to
     * log.
     */
    static boolean isOnCreateIsCalled = false;

    /**
     * Loaded from the first settings row in fillSettings and updated by the lock-on-exit switch.
     */
    public static boolean lockOnExit = false;
    /**
     * Set when the block-list row is tapped and not reset in this class; while true, every
     * onViewCreated reopens the block list.
     */
    public static boolean isShowingBlockListFragment = false;

    public static boolean allowDropboxToUpload = false;

    /**
     * Loaded from the first settings row in fillSettings and updated by the reminders switch.
     */
    public static boolean automaticReminders = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settingsFragment = this;
        settings = DatabaseManager.getInstance(getContext()).getSettings();
        // fillSettings reads getView(), which is already set when onViewCreated runs, so this call
        // cannot move into onCreateView.
        fillSettings();

        RelativeLayout rl_block_list = (RelativeLayout) view.findViewById(R.id.rl_block_list);
        rl_block_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The order matters: the block list is shown before its static instance is asked
                // to load the blocked users.
                HomeActivity.context.showSharingBlockListFragment();
                SharingBlockListFragment.sharingBlockListFragment.getBlockedUsers();
                isShowingBlockListFragment = true;
            }
        });
        isOnCreateIsCalled = true;
        // Reopens the block list when the view is rebuilt while the list was last showing.
        if (isShowingBlockListFragment == true) {
            HomeActivity.context.showSharingBlockListFragment();
        }

        // Dropbox
        AppManager.getInstance().getDropboxManagerInstance(getContext()).getDropboxUtil().initializeDropboxApiObject();
        // Static, so onResume and the login listener update whichever label the latest view
        // assigned; each write is null-checked.
        tvLoginDropbox = (TextView) view.findViewById(R.id.tv_login_dropbox);

        boolean isLoggedIn = AppManager.getInstance().getDropboxManagerInstance(getContext()).getDropboxUtil().getLoggedIn();

        if (isLoggedIn == true) {
            if (tvLoginDropbox != null) {
                tvLoginDropbox.setText("Logout dropbox");
            }
        } else {
            if (tvLoginDropbox != null) {
                tvLoginDropbox.setText("Login dropbox");
            }
        }
        // When a different app user is logged in, Dropbox is logged out and the label reset, which
        // overrides the text chosen just above.
        if (AppManager.getInstance().isSameUserLogedinToOurApp() == false) {
            AppManager.getInstance().getDropboxManagerInstance(getContext()).getDropboxUtil().logOut();
            if (tvLoginDropbox != null)
                tvLoginDropbox.setText("Login dropbox");
        }


        RelativeLayout rl_login_dropbox = (RelativeLayout) view.findViewById(R.id.rl_login_dropbox);
        rl_login_dropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onResume reads this flag and clears it about three seconds later.
                AppManager.getInstance().setIsDropboxActivityOpened(true);
                AppManager.getInstance().getDropboxManagerInstance(getContext()).getDropboxUtil().performLoginButtonAction();
                // State is read right after the login action; a login that completes elsewhere is
                // picked up by completeDropboxLoginAndGetSession in onResume.
                boolean isLoggedIn = AppManager.getInstance().getDropboxManagerInstance(getContext()).getDropboxUtil().getLoggedIn();
                if (isLoggedIn == true) {
                    if (tvLoginDropbox != null) {
                        tvLoginDropbox.setText("Logout dropbox");
                    }
                } else {
                    if (tvLoginDropbox != null) {
                        tvLoginDropbox.setText("Login dropbox");
                    }
                }
            }
        });
        SwitchCompat switch_allow_dropbox_uploads = (SwitchCompat) view.findViewById(R.id.sw_allow_dropbox_uploads);


        switch_allow_dropbox_uploads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowDropboxToUpload = isChecked;
                // Only turning the switch on starts a sync; turning it off just clears the static
                // flag.
                if (isChecked) {
                    AppManager.getInstance().setDoSync(true);
                    ((HomeActivity) getActivity()).createSyncRequest();
                }

            }
        });

        // getBlockedUsers null-checks this label before writing the count.
        tvBlockList = (TextView) view.findViewById(R.id.tv_block_list_value);
    }


    /**
     * Requests the blocked users for the current user id, passing the auth token in both auth
     * fields. On a reply whose success flag is 1, it shows how many users came back. Every other
     * outcome leaves the previous count and label as they were.
     */
    public void getBlockedUsers() {
        FetchBlockedUsersRequest fetchBlockedUsersRequest = new FetchBlockedUsersRequest();
        GetBlockUsers inner = new GetBlockUsers();

        inner.setAuth_token(AppManager.getInstance().getAuthToken());
        inner.setApi_key(AppManager.getInstance().getAuthToken());
        inner.setBlockeduser_user_id(AppManager.getInstance().getMyUserID());
        fetchBlockedUsersRequest.setGet_users(inner);
        RequestUtils.fetchBlockedUsers(fetchBlockedUsersRequest, getContext(), new RequestUtils.onFetchBlockedUsersRequestCallback() {
            @Override
            public void onFetchBlockedUsersSuccess(FetchBlockedUsersResponseModel fetchBlockedUsersResponseModel) {
                if (fetchBlockedUsersResponseModel.getSuccess() == 1) {
                    // A reply listing 3 users sets the count to 3 and the label text to "3".
                    numberOfBlockedUsers = fetchBlockedUsersResponseModel.getUsers().size();
                    if (tvBlockList != null) {
                        tvBlockList.setText("" + numberOfBlockedUsers);
                    }
                }
            }

            // Failures are ignored, so the label keeps its last value.
            @Override
            public void onFetchBlockedUsersFailed(Response response) {

            }

            @Override
            public void onFetchBlockedUsersFailed(RetrofitError error) {

            }
        });

    }

    /**
     * Needs getView() to be non-null. If the settings list is empty, only the username is filled
     * in and no listeners are attached. Each switch is checked before its listener is attached. On
     * the first call, setting the initial state therefore does not trigger updateSettings.
     */
    public void fillSettings() {
        View view = getView();
        TextView tvUsername = (TextView) view.findViewById(R.id.tv_username_value);
        TextView tvEmail = (TextView) view.findViewById(R.id.tv_email_in_value);
        SwitchCompat switchLockOnExit = (SwitchCompat) view.findViewById(R.id.sw_lock_on_exit);
        SwitchCompat swAutomaticReminders = (SwitchCompat) view.findViewById(R.id.sw_automatic_reminders);
        tvReminderIn = (TextView) view.findViewById(R.id.tv_reminedr_in_value);
        SwitchCompat switchAllowOthersToSend = (SwitchCompat) view.findViewById(R.id.sw_allow_others);
        SwitchCompat switchAcceptOthersToShare = (SwitchCompat) view.findViewById(R.id.sw_accept_others_to_sharewith_you_automatically);
        TextView tvAppVersion = (TextView) view.findViewById(R.id.tv_app_version_value);

        tvUsername.setText(AppManager.getInstance().getCurrentUserName());
        settings = DatabaseManager.getInstance(getContext()).getSettings();
        if (!settings.isEmpty()) {
            // The email is looked up by the user id stored in the first settings row.
            String email = DatabaseManager.getInstance(getContext()).getUserEmail(settings.get(0).getUser_id());
            tvEmail.setText(email);

            if (!settings.isEmpty()) {

                // Any nonzero stored value counts as enabled.
                if (settings.get(0).getIs_lock_on_exit() == 0) {
                    lockOnExit = false;
                } else {
                    lockOnExit = true;
                }
            }
            switchLockOnExit.setChecked(lockOnExit);
            switchLockOnExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lockOnExit = isChecked;
                    // updateSettings reads the switch itself, so the new checked state is already
                    // included in what it saves.
                    updateSettings();
                    AppManager.getInstance().setDoSync(true);
                }
            });
            if (settings.get(0).getIs_automatic_reminder() == 0){
                automaticReminders = false;
            }else{
                automaticReminders = true;
            }
            swAutomaticReminders.setChecked(automaticReminders);
            swAutomaticReminders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // updateSettings reads the switch and not this static field, so the new value
                    // is saved even though the field is assigned afterwards.
                    updateSettings();
                    AppManager.getInstance().setDoSync(true);
                    automaticReminders = isChecked;
                }
            });
            // The label format is "<days> days", for example 90 becomes "90 days". The tap handler
            // and updateSettings recover the number by splitting on the space.
            tvReminderIn.setText(settings.get(0).getDefault_reminder_duration() + " days");
            tvReminderIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For "90 days" the split yields "90", which the dialog opens with as its
                    // current choice.
                    String str = tvReminderIn.getText().toString();
                    String[] splits = str.split(" ");
                    setUpReminderDialog(splits[0]);
                }
            });

            // Kept only as a local value; updateSettings later reads the switch state directly.
            boolean allowOthers;
            if (settings.get(0).getIs_sharing_with_you_allowed() == 0) {
                allowOthers = false;
            } else {
                allowOthers = true;
            }
            switchAllowOthersToSend.setChecked(allowOthers);
            switchAllowOthersToSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSettings();
                    AppManager.getInstance().setDoSync(true);
                }
            });

            boolean acceptshareRequests;
            if (settings.get(0).getIs_accept_share_requests_automatically() == 0) {
                acceptshareRequests = false;
            } else {
                acceptshareRequests = true;
            }
            switchAcceptOthersToShare.setChecked(acceptshareRequests);
            switchAcceptOthersToShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateSettings();
                    AppManager.getInstance().setDoSync(true);
                }
            });

            tvAppVersion.setText(settings.get(0).getApp_version() + "");
        }

    }


    /**
     * Copies every switch state and the reminder duration into the first settings row, stamps the
     * current time and saves the row through DatabaseManager. It requires a non-empty settings
     * list and a label that starts with an integer; otherwise get(0) or parseInt throws.
     */
    void updateSettings() {
        TextView tvUsername = (TextView) getView().findViewById(R.id.tv_username_value);
        TextView tvPassword = (TextView) getView().findViewById(R.id.tv_password_value);
        TextView tvEmail = (TextView) getView().findViewById(R.id.tv_email_in_value);
        SwitchCompat switchLockOnExit = (SwitchCompat) getView().findViewById(R.id.sw_lock_on_exit);
        SwitchCompat swAutomaticReminders = (SwitchCompat) getView().findViewById(R.id.sw_automatic_reminders);
        TextView tvReminderIn = (TextView) getView().findViewById(R.id.tv_reminedr_in_value);
        SwitchCompat switchAllowOthersToSend = (SwitchCompat) getView().findViewById(R.id.sw_allow_others);
        SwitchCompat switchAcceptOthersToSend = (SwitchCompat) getView().findViewById(R.id.sw_accept_others_to_sharewith_you_automatically);
        TextView tvBlockList = (TextView) getView().findViewById(R.id.tv_block_list_value);
        TextView tvAppVersion = (TextView) getView().findViewById(R.id.tv_app_version_value);

        String reminderIn = tvReminderIn.getText().toString();
        String[] split = reminderIn.split(" ");
        // "30 days" splits into "30" and "days", giving 30.
        int reminder = Integer.parseInt(split[0]);

        // Each flag is reassigned below from its switch. Auto-accept starts at 0 and becomes 1
        // only when its switch is checked.
        int is_reminder = 1;
        int is_sharing_with_you_allowed = 1;
        int is_accept_share_requests_automatically = 0;
        int is_lock_on_exit = 0;

        if (switchAcceptOthersToSend.isChecked()) {
            is_accept_share_requests_automatically = 1;
        }

        if (switchAllowOthersToSend.isChecked()) {
            is_sharing_with_you_allowed = 1;
        } else {
            is_sharing_with_you_allowed = 0;
        }


        if (swAutomaticReminders.isChecked()) {
            is_reminder = 1;
        } else {
            is_reminder = 0;
        }

        if (switchLockOnExit.isChecked()) {
            is_lock_on_exit = 1;
        } else {
            is_lock_on_exit = 0;
        }

        // The row inside the list is changed in place, so the in-memory settings stay in step with
        // what is saved.
        Settings settings1 = settings.get(0);
        settings1.setUpdated_time(AppManager.getInstance().getCurrentTime());
        settings1.setDefault_reminder_duration((reminder));
        settings1.setIs_accept_share_requests_automatically(is_accept_share_requests_automatically);
        settings1.setIs_sharing_with_you_allowed(is_sharing_with_you_allowed);
        settings1.setIs_automatic_reminder(is_reminder);
        settings1.setIs_lock_on_exit(is_lock_on_exit);
        DatabaseManager.getInstance(getContext()).updateSettings(settings1);

    }

    /**
     * Holds the value last tapped in the reminder dialog, or the current value until a row is
     * tapped; Done writes it into the label.
     */
    String itemText = "90";
    /**
     * The row tapped last, kept so its text colour can be reset on the next tap; it is not cleared
     * when a new dialog opens.
     */
    View previousView = null;

    /**
     * Opens a dialog listing fixed day counts and highlights a tapped row by changing its text
     * colour. Done writes the chosen value into the label, saves through updateSettings, marks the
     * app for sync and closes the dialog.
     */
    private void setUpReminderDialog(String reminderIn) {
        // Starts from the current value, so pressing Done without tapping a row keeps it.
        itemText = reminderIn;
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_location);
        List<String> data = new ArrayList<>();
        data.add("7");
        data.add("14");
        data.add("30");
        data.add("90");
        data.add("180");
        data.add("365");
        ListView lvDialog = (ListView) dialog.findViewById(R.id.lv_location_dialog);
        DialogAdapter dialogAdapter = new DialogAdapter(getActivity(), data, reminderIn);
        lvDialog.setAdapter(dialogAdapter);
        lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the previously tapped row to the unselected colour before marking the
                // new one.
                if (previousView != null) {
                    TextView tvItem = (TextView) previousView.findViewById(R.id.tv_list_item_dialog);
                    tvItem.setTextColor(Color.parseColor("#B8B6B7"));
                }

                TextView tvItem = (TextView) view.findViewById(R.id.tv_list_item_dialog);
                tvItem.setTextColor(Color.parseColor("#000000"));
                // Tapping position 2 sets the choice to "30", following the order the list was
                // filled in.
                itemText = data.get(position);
                previousView = view;
            }
        });

        Button btnDoneDialog = (Button) dialog.findViewById(R.id.btn_ok_dialog);
        btnDoneDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String prevReminderIn = tvReminderIn.getText().toString();
                tvReminderIn.setText(itemText + " days");
                String currReminderIn = tvReminderIn.getText().toString();
                if (!prevReminderIn.equals(currReminderIn)) {
                }

                // updateSettings parses the label just written, so choosing "180" saves a duration
                // of 180.
                updateSettings();
                AppManager.getInstance().setDoSync(true);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isOnCreateIsCalled) {
            // onPause only logs here; it starts no sync.
            System.out.println("SettingsFragment onPause: Going to sync settings");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Set flag so that Activity can know if onCreateView has been called successfully
        isOnCreateIsCalled = false;
        System.out.println("SettingsFragment onDestroy: Going to sync settings");

    }

    @Override
    public void onResume() {
        super.onResume();
        // The blocked-user count is fetched again on every resume.
        getBlockedUsers();
        // Completes a Dropbox login started from the login row. On success the label switches to
        // logout; otherwise it is left unchanged.
        boolean isLoginSuccessful = AppManager.getInstance().getDropboxManagerInstance(getContext()).getDropboxUtil().completeDropboxLoginAndGetSession();
        if (isLoginSuccessful == true) {
            if (tvLoginDropbox != null) {
                tvLoginDropbox.setText("Logout dropbox");
            }
        }

        // After a login tap, the flag is cleared about three seconds later on the UI thread. The
        // activity is captured first, so the timer thread never calls getActivity itself.
        if (AppManager.getInstance().isDropboxActivityOpened()) {

            final Activity activity = getActivity();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the Timer after its single run ends its background thread.
                    timer.cancel();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppManager.getInstance().setIsDropboxActivityOpened(false);
                        }
                    });
                }
            }, 3000); // Timer task will run after 3 seconds
        }


    }
}

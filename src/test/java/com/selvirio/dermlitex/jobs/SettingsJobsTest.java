/*
 * Runs the Settings tab against a signed-in user: the values shown, changes saved to the local
 * settings row and flagged for sync, and those changes arriving on a second device. Further tests
 * cover the block list row, which swaps the Settings fragment for the block list and shows the
 * blocked count, and Dropbox linking and unlinking across sign-ins. Every path goes through
 * signInToSettings, which signs in, waits for a sync that has brought the settings row down, and
 * opens the Settings tab. A new user is signed in twice because the tab fills from that row only
 * when the home screen opens again.
 */
package com.selvirio.dermlitex.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;

import com.dropbox.client2.android.AuthActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ResponseModels.Settings;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.fragments.SharingBlockListFragment;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.managers.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * One password is used for every user these tests sign up.
     */
    private static final String PASSWORD = "secret1";

    /**
     * The local settings rows; the tests read the first row as the user's settings.
     */
    private static List<Settings> savedSettings() {
        return DatabaseManager.getInstance(AppManager.getInstance().getContext()).getSettings();
    }

    /** Runs the main looper until a sync has brought the settings row down and ended. */
    private static void waitForSync() {
        waitFor("sync", new Callable<Boolean>() {
            public Boolean call() {
                // All three must hold: a sync that ended before the settings row arrived, or one
                // still flagged to run, keeps the wait going.
                return !BaseActivity.isSynchingAlreadyInProcess && !AppManager.getInstance().getIsDoSync()
                        && !savedSettings().isEmpty();
            }
        });
    }

    /** Signs in on a new login screen; returns the home screen's controller, on the Settings tab. */
    private static ActivityController<HomeActivity> signInToSettings(String name) {
        // The controller is returned so a caller can pause and resume the home screen.
        ActivityController<HomeActivity> home = signInHome(start(LoginActivity.class), name, PASSWORD);
        waitForSync();
        click(home.get(), R.id.ll_tabs_settings);
        settle();
        return home;
    }

    /**
     * A new user, signed in twice: the first sign-in's sync brings the settings row down, and the
     * Settings tab fills from that row when the home screen opens again.
     */
    private static ActivityController<HomeActivity> newUserOnSettings(String name) {
        signUp(name, PASSWORD, "Sue");
        // The first sign-in's screen is discarded; it only serves to bring the row down.
        signInToSettings(name);
        return signInToSettings(name);
    }

    /**
     * performClick toggles the switch and runs its click handling, as a tap would.
     */
    private static void tap(HomeActivity home, int id) {
        ((SwitchCompat) home.findViewById(id)).performClick();
    }

    private static boolean checked(HomeActivity home, int id) {
        return ((SwitchCompat) home.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreSavedSyncedAndBroughtToTheNextDevice() {
        String name = uniqueName("set");
        HomeActivity home = newUserOnSettings(name).get();
        assertEquals(name, text(home, R.id.tv_username_value));
        assertEquals(name + "@mail.example", text(home, R.id.tv_email_in_value));
        assertEquals("1.0", text(home, R.id.tv_app_version_value));
        // A new user starts with a 90-day reminder and with sharing allowed, as the next line
        // checks.
        assertEquals("90 days", text(home, R.id.tv_reminedr_in_value));
        assertTrue(checked(home, R.id.sw_allow_others));

        // Each tap flips one switch: lock and reminders turn on, sharing turns off and automatic
        // accept turns on, matching the 1, 1, 0, 1 stored in the row below.
        tap(home, R.id.sw_lock_on_exit);
        tap(home, R.id.sw_automatic_reminders);
        tap(home, R.id.sw_allow_others);
        tap(home, R.id.sw_accept_others_to_sharewith_you_automatically);
        click(home, R.id.tv_reminedr_in_value);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) dialog.findViewById(R.id.lv_location_dialog);
        // Item 2 of the reminder list is the 30-day choice, which the OK tap then applies.
        shadowOf(choices).performItemClick(2);
        dialog.findViewById(R.id.btn_ok_dialog).performClick();
        assertEquals("30 days", text(home, R.id.tv_reminedr_in_value));
        assertTrue(SettingsFragment.lockOnExit);
        assertTrue(SettingsFragment.automaticReminders);
        // The switches are stored as 0 or 1 and the reminder as a number of days.
        Settings row = savedSettings().get(0);
        assertEquals(1, row.getIs_lock_on_exit());
        assertEquals(1, row.getIs_automatic_reminder());
        assertEquals(0, row.getIs_sharing_with_you_allowed());
        assertEquals(1, row.getIs_accept_share_requests_automatically());
        assertEquals(30, row.getDefault_reminder_duration());
        // The change raises the sync flag, so the following sync sends the row up.
        assertTrue(AppManager.getInstance().getIsDoSync());

        click(home, R.id.ll_tabs_home); // the next sync sends the changed row
        waitForSync();

        // Everything after this is read from the synced row, not from this screen's state.
        useDevice("second");
        signInToSettings(name); // its sync brings the row down; the tab shows it on the next opening
        home = signInToSettings(name).get();
        assertTrue(checked(home, R.id.sw_lock_on_exit));
        assertTrue(checked(home, R.id.sw_automatic_reminders));
        assertFalse(checked(home, R.id.sw_allow_others));
        assertTrue(checked(home, R.id.sw_accept_others_to_sharewith_you_automatically));
        assertEquals("30 days", text(home, R.id.tv_reminedr_in_value));
        click(home, R.id.tv_reminedr_in_value);
        // OK is tapped with no item picked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_dialog).performClick();
        assertEquals("Done without a pick keeps the value", "30 days", text(home, R.id.tv_reminedr_in_value));
    }

    @Test
    public void blockListRowOpensTheBlockListAndShowsItsCount() {
        String other = uniqueName("blk");
        // The other user exists before the block so the username can be found.
        signUp(other, PASSWORD, "Bob");
        HomeActivity home = newUserOnSettings(uniqueName("set")).get();
        assertEquals("0", text(home, R.id.tv_block_list_value));

        click(home, R.id.rl_block_list);
        settle();
        // The block list fragment is reached through its static instance.
        SharingBlockListFragment blockList = SharingBlockListFragment.sharingBlockListFragment;
        assertTrue(blockList.isVisible());
        // While the block list shows, the Settings fragment is hidden.
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.frg_settings).isVisible());

        blockList.getView().findViewById(R.id.iv_add_recipient).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_username)).setText(other);
        dialog.findViewById(R.id.tv_btn_save).performClick();
        // The add dialog closing is taken as the end of the block request.
        waitFor("user blocked", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        blockList.getView().findViewById(R.id.tv_btn_back).performClick();
        // A final local lets the anonymous Callable below refer to the screen.
        final HomeActivity screen = home;
        // The count is polled because it is refreshed after going back, not at once.
        waitFor("count refreshed", new Callable<Boolean>() {
            public Boolean call() {
                return text(screen, R.id.tv_block_list_value).equals("1");
            }
        });
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frg_settings).isVisible());
    }

    private static boolean dropboxLinked() {
        return AppManager.getInstance().getDropboxManagerInstance(null).getDropboxUtil().getDropboxApiObject().getSession().isLinked();
    }

    /** Taps "Login dropbox"; the Dropbox login screen opens over the app and closes, and the app resumes. */
    private static void linkDropbox(ActivityController<HomeActivity> home) {
        click(home.get(), R.id.rl_login_dropbox);
        // The tap must have started Dropbox's AuthActivity, and the app must record that Dropbox
        // was opened.
        Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        assertTrue(AppManager.getInstance().isDropboxActivityOpened());
        // Home is paused while AuthActivity runs and resumed afterwards; the assertion after
        // linkDropbox expects the label to have changed by then.
        home.pause();
        Robolectric.buildActivity(AuthActivity.class, auth).setup();
        home.resume();
    }

    @Test
    public void dropboxLinksAndUnlinks() {
        String name = uniqueName("set"), other = uniqueName("oth");
        // A second user, used at the end to check that Dropbox does not stay linked across users.
        signUp(other, PASSWORD, "Olga");
        ActivityController<HomeActivity> home = newUserOnSettings(name);
        assertEquals("Login dropbox", text(home.get(), R.id.tv_login_dropbox));
        linkDropbox(home);
        assertEquals("Logout dropbox", text(home.get(), R.id.tv_login_dropbox));
        assertTrue(dropboxLinked());

        home = signInToSettings(name); // the same user again: the stored token links the new session
        assertEquals("Logout dropbox", text(home.get(), R.id.tv_login_dropbox));
        assertTrue(dropboxLinked());
        // Tapping while linked logs out, turning the label back to Login.
        click(home.get(), R.id.rl_login_dropbox);
        assertEquals("Login dropbox", text(home.get(), R.id.tv_login_dropbox));
        assertFalse(dropboxLinked());

        // Linked again, so the sign-in as the other user has a linked session to drop.
        linkDropbox(home);
        home = signInToSettings(other); // another user on this device: Dropbox is logged out
        assertEquals("Login dropbox", text(home.get(), R.id.tv_login_dropbox));
        assertFalse(dropboxLinked());
    }
}

/*
 * Checks what the logout button and the lock-on-exit setting do: which requests reach the backend,
 * which screen opens, and whether the session ends. Each test starts from signedInHome, which
 * signs up a fresh user and waits for that sign-in's sync. The @Before hook hands watchRequests a
 * callable that reports backendDown. It keeps the returned list in sent, which the tests clear
 * before the step under test and then search as text.
 */
package com.selvirio.dermlitex.jobs;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.selvirio.dermlitex.AppTestSupport;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.managers.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutLockJobsTest {

    /**
     * Volatile because the request watcher may read it from a thread other than the test's. JUnit
     * builds a fresh instance per test, so each test starts with false.
     */
    private volatile boolean backendDown = false;
    /**
     * Reassigned before each test. Checked by searching its toString for path-and-body text such
     * as "verifications/logout logout_user=...".
     */
    private List<String> sent;

    @Before
    public void watchRequests() {
        sent = AppTestSupport.watchRequests(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Returns the field's current value rather than a copy, so a flip made mid-test is
                // seen on the next call.
                return backendDown;
            }
        });
    }

    @Test
    public void logoutSyncsTellsBackendAndShowsLogin() throws Exception {
        final HomeActivity home = signedInHome("ann");
        // Drops the sign-in sync's requests, so the sync found below must belong to the logout.
        sent.clear();
        assertEquals("Logout", text(home, R.id.tv_left));
        click(home, R.id.tv_left);
        waitFor("the login screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        });
        // The body the logout must carry is the URL-encoded JSON {"user_id":N}. For user 42 that
        // is logout_user=%7B%22user_id%22%3A42%7D.
        final String logout = "verifications/logout logout_user="
                + URLEncoder.encode("{\"user_id\":" + AppManager.getInstance().getMyUserID() + "}", "UTF-8");
        waitFor("the logout request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.toString().contains(logout);
            }
        });
        String requests = sent.toString();
        // The sync must come before the logout. indexOf takes the first occurrence of each, and
        // the space after "sync" keeps longer paths that share the prefix from matching.
        assertTrue(requests, requests.contains("sync_data/sync ") && requests.indexOf("sync_data/sync ") < requests.indexOf(logout));
        LoginActivity login = follow(home, LoginActivity.class);
        assertEquals("true", login.getIntent().getStringExtra("FromLogout"));
        assertFalse(AppManager.getInstance().isLoggedIn());
    }

    @Test
    public void logoutWithoutBackendSaysCheckInternet() {
        HomeActivity home = signedInHome("bob");
        backendDown = true;
        click(home, R.id.tv_left);
        waitFor("the message", dialogSays("Please check your internet and try again"));
        // A failed logout leaves the user where they were: no screen started, still logged in, and
        // the logout flag untouched.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(AppManager.getInstance().isLoggedIn());
        assertFalse(BaseActivity.isFromLogout);

        // The device itself offline, as the connectivity watcher reports it: no sync is tried.
        ShadowDialog.getLatestDialog().dismiss();
        BaseActivity.isConnectedToInternet = false;
        // Cleared after the offline flag is set, so the empty check below covers only this click.
        sent.clear();
        click(home, R.id.tv_left);
        assertTrue(latestDialogText(), latestDialogText().contains("Please check your internet and try again"));
        assertTrue(sent.toString(), sent.isEmpty());
    }

    @Test
    public void lockOnReturnFromBackgroundButNotFromGallery() {
        HomeActivity home = signedInHome("cat");
        SettingsFragment.lockOnExit = true;

        // The gallery flag marks a trip out to the photo picker, which must not count as leaving
        // the app.
        AppManager.getInstance().setIsGalleryOpened(true);
        toBackgroundAndBack(home);
        assertNull(shadowOf(home).getNextStartedActivity());

        AppManager.getInstance().setIsGalleryOpened(false);
        toBackgroundAndBack(home);
        // With the gallery flag cleared, the same return locks, and exactly one login screen is
        // started.
        LoginActivity login = follow(home, LoginActivity.class);
        assertNull("one login screen for all open screens", shadowOf(home).getNextStartedActivity());
        assertEquals("true", login.getIntent().getStringExtra("FromLogout"));
        assertFalse(AppManager.getInstance().isLoggedIn());
    }

    /** A new user, signed in, with the sign-in's sync finished. */
    private static HomeActivity signedInHome(String prefix) {
        String name = uniqueName(prefix);
        HomeActivity home = signIn(signUp(name, "secret1", "Ann"), name, "secret1");
        // Waits on the shared static flag so no sign-in sync is still running when the test's own
        // step begins.
        waitFor("the sign-in sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !BaseActivity.isSynchingAlreadyInProcess;
            }
        });
        return home;
    }

    /** Every screen showing stops, as on pressing Home; then the user comes back to the top one. */
    private static void toBackgroundAndBack(Activity top) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A copy is iterated, since pausing moves each screen out of RESUMED while the loop runs.
        List<Activity> showing = new ArrayList<>(
                ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED));
        for (Activity screen : showing) {
            instrumentation.callActivityOnPause(screen);
            instrumentation.callActivityOnStop(screen);
        }
        // Only the top screen comes back, in the platform order restart, start, resume.
        instrumentation.callActivityOnRestart(top);
        instrumentation.callActivityOnStart(top);
        instrumentation.callActivityOnResume(top);
        settle();
    }
}

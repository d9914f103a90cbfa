/*
 * Drives the app's push handling under Robolectric. Each test builds a data map, hands it to a
 * newly created MyFirebaseMessagingService, then checks the posted notification through the shadow
 * notification manager and the intent its content intent would start. Outgoing HTTP requests are
 * recorded into the sent list before every test, so a test can wait for a request path to appear.
 * Tests that need a user sign up one with a unique name first. Because the sync-running flag on
 * BaseActivity is static, every test ends by waiting for it to clear.
 */
package com.selvirio.dermlitex.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.selvirio.dermlitex.AppTestSupport;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.ChatActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.ReviewRequestsActivity;
import com.selvirio.dermlitex.database.DermlitexDatabase;
import com.selvirio.dermlitex.managers.AppManager;
import com.selvirio.dermlitex.push_notifications.MyFirebaseInstanceIDService;
import com.selvirio.dermlitex.push_notifications.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;


import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages, handed to MyFirebaseMessagingService as the push service would, and the push
 * token. What the app sends is watched on its HTTP client (the stand-in keeps a user's app_token but
 * shows it nowhere).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Request texts recorded for the current test; cleared before a step whose requests are
     * checked, so earlier sign-in traffic cannot satisfy sentTo.
     */
    private List<String> sent;

    @Before
    public void watchRequests() {
        // Reassigned before every test, so requests from an earlier test never count in this one's
        // checks.
        sent = AppTestSupport.watchRequests(() -> false);
    }

    @Test
    public void reviewRequestPushOpensReviewRequests() {
        HomeActivity home = signedIn("pia");
        push("send_review_request", "ann has shared cases with you", null);
        // getNotification takes a notification id; review request pushes post under id 0.
        Notification shown = notifications().getNotification(0);
        assertEquals("ann has shared cases with you", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tapOn(shown);
        assertEquals(ReviewRequestsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("PushNotification", tap.getStringExtra("ComingFrom"));
        // The push alone leads to the review requests fetch, so this polls the recorded requests
        // rather than starting the screen.
        waitFor("the review requests fetch", sentTo("requests/fetch_review_requests"));

        signOut(home);
        push("send_review_request", "ann has shared cases with you", null);
        // The second push reuses id 0 and replaces the first notification, so id 0 now holds the
        // signed-out version.
        assertEquals(LoginActivity.class.getName(), tapOn(notifications().getNotification(0)).getComponent().getClassName());

        notificationManager().cancelAll();
        BaseActivity.context = null; // no screen alive, as when the push starts the app
        push("send_review_request", "ann has shared cases with you", null);
        assertEquals("ann has shared cases with you", notifications().getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatPushOpensTheChatUnlessItIsOpen() {
        String owner = uniqueName("ann"), reviewer = uniqueName("bob");
        SharingJobsTest.acceptedCase(owner, reviewer);
        // acceptedCase leaves one ShareCase row, so the first row is that share.
        Cursor row = DermlitexDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT share_case_id, case_id FROM ShareCase", null);
        assertTrue(row.moveToFirst());
        String shareCaseId = row.getString(0), caseId = row.getString(1);
        row.close();

        ChatActivity.caseModel = new CaseModel(); // the case of an earlier chat push
        push("chat_message", "hello", shareCaseId);
        Notification shown = notifications().getNotification(0);
        // The text has no space after the closing quote; for case 12 shared by ann_1 it reads
        // 'Mole (12)'has a new comment from 'ann_1'.
        assertEquals("'Mole (" + caseId + ")'has a new comment from '" + owner + "'",
                shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tapOn(shown);
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        // Building the activity from the tap intent leaves the chat open, which the next push must
        // detect.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tap).setup().get();
        assertEquals("Mole (Case " + caseId + ") | " + owner, text(chat, R.id.tv_center));

        // With the chat open, a chat push shows nothing, but still sets the app to sync.
        notificationManager().cancelAll();
        // Cleared first, so the assertion below can only pass if the push itself set the flag.
        AppManager.getInstance().setDoSync(false);
        push("chat_message", "again", shareCaseId);
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertTrue(AppManager.getInstance().getIsDoSync());
    }

    @Test
    public void syncPushSyncsWithoutNotification() {
        signedIn("sid");
        AppManager.getInstance().setDoSync(false);
        // Cleared so only a request made after this push can match the sync path.
        sent.clear();
        push("sync", "", null);
        waitFor("a sync", sentTo("sync_data/sync"));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void refreshedTokenIsSentAtNextSignIn() {
        String name = uniqueName("tom");
        LoginActivity login = signUp(name, "secret1", "Tom");
        // Starting the instance-ID service stores the current push token on AppManager, checked
        // just below.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppManager.getInstance().getApp_token());

        sent.clear();
        signIn(login, name, "secret1");
        String request = "";
        // Keeps the last login request in case sign-in sent more than one.
        for (String s : sent) {
            if (s.contains("verifications/login")) {
                request = s;
            }
        }
        // The login body is multipart form data, so the token must appear after the app_token
        // field name, that is, as its value; the request text becomes the failure message.
        int part = request.indexOf("name=\"app_token\"");
        assertTrue(request, part > 0 && request.indexOf(token, part) > part);
    }

    /** The next test's app starts with no sync left running (the flag that says so is static). */
    @After
    public void syncEnds() {
        waitFor("the sync to end", () -> !BaseActivity.isSynchingAlreadyInProcess);
    }

    // ----------------------------------------------------------------------------- steps

    /** A new user, signed in, the sign-in's sync over. */
    private static HomeActivity signedIn(String prefix) {
        String name = uniqueName(prefix);
        HomeActivity home = signIn(signUp(name, "secret1", "Pia"), name, "secret1");
        // Waits for the sync started by sign-in, so later checks see only what the push causes.
        waitFor("the sign-in sync", () -> !BaseActivity.isSynchingAlreadyInProcess);
        return home;
    }


    /** A data message (message, name, share_case_id) from the push service. */
    private static void push(String name, String message, String shareCaseId) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("name", name);
        if (shareCaseId != null) {
            data.put("share_case_id", shareCaseId);
        }
        // A new service instance per push, created as the system would before delivering a
        // message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, null));
        // Runs the work the push posted, so the notification exists when the test reads it.
        settle();
    }

    private static void signOut(final HomeActivity home) {
        click(home, R.id.tv_left);
        // Signing out starts an activity on the home screen; the test waits until one is queued
        // before following it.
        waitFor("the login screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        follow(home, LoginActivity.class);
        assertFalse(AppManager.getInstance().isLoggedIn());
    }

    private static Intent tapOn(Notification notification) {
        // The intent saved in the notification's PendingIntent, that is, the screen a tap would
        // open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private Callable<Boolean> sentTo(final String path) {
        // Matches against the whole list's text, so the path may appear in any recorded request.
        return () -> sent.toString().contains(path);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(notificationManager());
    }
}

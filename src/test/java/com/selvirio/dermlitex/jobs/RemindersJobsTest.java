package com.selvirio.dermlitex.jobs;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvirio.dermlitex.AddCasesActivity;
import com.selvirio.dermlitex.AllCasesActivity;
import com.selvirio.dermlitex.BaseActivity;
import com.selvirio.dermlitex.HelperDataModels.CaseModel;
import com.selvirio.dermlitex.HomeActivity;
import com.selvirio.dermlitex.LoginActivity;
import com.selvirio.dermlitex.R;
import com.selvirio.dermlitex.fragments.HomeFragment;
import com.selvirio.dermlitex.fragments.SettingsFragment;
import com.selvirio.dermlitex.managers.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static com.selvirio.dermlitex.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Case reminders set on one case or several, muted, scheduled again after a sync, and
 * firing. Settings' default reminder delay is 90 days for a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Days counted in UTC, so that no clock change falls inside a reminder's days. */
    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void reminderOnOneCase() {
        signedIn();
        addCase("Arm");
        // Read after addCase's wait, so this is the server-given id that alarms and notifications
        // use.
        int armId = caseNamed("Arm").getCase_id();
        AllCasesActivity list = openCases("AllCases");
        // A case without a reminder shows the label Remind.
        assertEquals("[Remind]", rowTexts(list).toString());

        // The row's own reminder control opens the dialog for that single case.
        caseRow(list, 0).findViewById(R.id.rl_reminder).performClick();
        // The dialog text doubles as the failure message.
        assertTrue(latestDialogText(), latestDialogText().contains("Reminder in 90 days?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        syncDone();

        assertEquals("[90d]", rowTexts(openCases("AllCases")).toString());
        // The alarm should fire 90 × 86,400,000 = 7,776,000,000 ms from now; the 60,000 ms
        // tolerance covers the time between scheduling and this check.
        assertEquals(90 * DAY, alarmFor(armId).getTriggerAtMs() - System.currentTimeMillis(), 60000);
        // Saved and synced: the stand-in has the case with its reminder.
        assertEquals(90, serverCase(armId).get("reminder_time").getAsInt());
    }

    @Test
    public void newCaseGetsAutomaticReminder() {
        signedIn();
        // The home screen as it opens once the first sync has stored the user's settings.
        HomeActivity home = start(HomeActivity.class);
        // Opens the settings tab and turns automatic reminders on before picking their delay.
        click(home, R.id.ll_tabs_settings);
        click(home, R.id.sw_automatic_reminders);
        click(home, R.id.tv_reminedr_in_value);
        Dialog days = ShadowDialog.getLatestDialog();
        // The first entry of the day list gives 7 days, as the assertions below expect.
        shadowOf((ListView) days.findViewById(R.id.lv_location_dialog)).performItemClick(0);
        days.findViewById(R.id.btn_ok_dialog).performClick();
        addCase("Arm");
        int armId = caseNamed("Arm").getCase_id();
        // The new case takes the chosen delay without any reminder dialog.
        assertEquals(7, caseNamed("Arm").getReminder_time());
        assertEquals("[7d]", rowTexts(openCases("AllCases")).toString());
        assertEquals(7 * DAY, alarmFor(armId).getTriggerAtMs() - System.currentTimeMillis(), 60000);
        // Firing sends the alarm's PendingIntent; settle lets the receiver post the notification
        // under the case id.
        alarms().fireAlarm(alarmFor(armId));
        settle();
        assertEquals("Arm (Case " + armId + ") is due", notifications().getNotification(armId).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void remindersOnSeveralCasesThenMute() {
        signedIn();
        addCase("Arm");
        addCase("Leg");
        AllCasesActivity list = openCases("AllCases");
        // Even after select-all is clicked, the bottom bar's reminder and mute controls still ask
        // for a selection, which the row clicks below provide.
        click(list, R.id.tv_select_all_cases);
        list.findViewById(R.id.rl_bottom_bar).findViewById(R.id.rl_reminder).performClick();
        assertTrue(latestDialogText().contains("Please select some Cases to Change Reminders"));
        click(list, R.id.rl_reminder_cancel);
        assertTrue(latestDialogText().contains("Please select some Cases to Mute Reminders"));

        for (int i = 0; i < 2; i++) {
            // Clicking a row's patient image selects that case.
            caseRow(list, i).findViewById(R.id.iv_patient).performClick();
        }
        list.findViewById(R.id.rl_bottom_bar).findViewById(R.id.rl_reminder).performClick();
        assertTrue(latestDialogText().contains("Reminder in 90 days?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Both selected cases get the default 90-day delay at once.
        assertEquals("[90d, 90d]", rowTexts(list).toString());
        assertNotNull(alarmFor(caseNamed("Arm").getCase_id()));
        assertNotNull(alarmFor(caseNamed("Leg").getCase_id()));
        assertEquals(90, caseNamed("Leg").getReminder_time());

        // The two cases are still selected.
        click(list, R.id.rl_reminder_cancel);
        assertTrue(latestDialogText().contains("Are you sure you want to mute selected cases?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Remind, Remind]", rowTexts(list).toString());
        // Muting cancels each case's alarm and sets its reminder_time to 0, and also asks for a
        // sync.
        assertNull(alarmFor(caseNamed("Arm").getCase_id()));
        assertNull(alarmFor(caseNamed("Leg").getCase_id()));
        assertEquals(0, caseNamed("Arm").getReminder_time());
        assertTrue(AppManager.getInstance().getIsDoSync());
    }

    @Test
    public void syncedReminderIsScheduledAndOverdue() throws Exception {
        HomeActivity home = signedIn();
        addCase("Arm");
        // Another device of the user adds a copy of the case, made ten days ago with a 7-day reminder.
        JsonObject old = serverCase(caseNamed("Arm").getCase_id());
        // A different client-side id makes the backend store the copy as a new case instead of
        // matching the app's own.
        old.addProperty("case_id", "other-1");
        // The backend takes created_time in seconds, hence the division by 1000.
        old.addProperty("created_time", (System.currentTimeMillis() - 10 * DAY) / 1000);
        old.addProperty("reminder_time", 7);
        final int oldId = addedByOtherDevice(old);

        // The refresh starts a sync that downloads the copied case.
        pullToRefresh();
        // Waits for the alarm before syncDone, so both conditions are seen for the same sync.
        waitFor("alarm of the synced case", () -> alarmFor(oldId) != null);
        syncDone();
        // The synced case's alarm is set 7 days from now, while the home screen and list count it
        // as overdue.
        assertEquals(7 * DAY, alarmFor(oldId).getTriggerAtMs() - System.currentTimeMillis(), 60000);
        assertEquals("1", text(home, R.id.tv_count_shared_cases));
        // The home rows' text doubles as the failure message.
        assertTrue(homeRows(), homeRows().contains("Overdue Reminders 1"));
        assertEquals("[Overdue]", rowTexts(openCases("OverdueReminders")).toString());
    }

    @Test
    public void dueReminderPostsNotification() throws Exception {
        final HomeActivity home = signedIn();
        addCase("Arm");
        int armId = caseNamed("Arm").getCase_id();
        // Sets the default 90-day reminder on the only case.
        caseRow(openCases("AllCases"), 0).findViewById(R.id.rl_reminder).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        syncDone();

        // Kept so its PendingIntent can be sent again after signing out.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(armId);
        alarms().fireAlarm(alarm);
        settle();
        Notification due = notifications().getNotification(armId);
        assertEquals("Arm (Case " + armId + ") is due", due.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(), shadowOf(due.contentIntent).getSavedIntent().getComponent().getClassName());

        // Signed out, the notification leads to the login screen.
        click(home, R.id.tv_left);
        waitFor("the login screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        follow(home, LoginActivity.class);
        // Sends the same alarm intent directly; the posted notification replaces the first one
        // under the same case id.
        alarm.operation.send();
        settle();
        due = notifications().getNotification(armId);
        assertEquals(LoginActivity.class.getName(), shadowOf(due.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The next test's app starts with no sync left running (the flag that says so is static). */
    @After
    public void syncEnds() {
        waitFor("the sync to end", () -> !BaseActivity.isSynchingAlreadyInProcess);
    }

    // ----------------------------------------------------------------------------- steps

    /** A new user, signed in, the sign-in's sync over. */
    private static HomeActivity signedIn() {
        SettingsFragment.automaticReminders = false; // a static, maybe left on by an earlier test
        String name = uniqueName("rem");
        HomeActivity home = signIn(signUp(name, "secret1", "Rita"), name, "secret1");
        // Waits for the sign-in sync, which also stores the user's patient that addCase needs.
        syncDone();
        return home;
    }

    /** Adds a case (no photo) to the user's own patient and waits for the sync that gives it its server id. */
    private static void addCase(final String nickname) {
        // The first decrypted patient is the new user's own patient; its id travels as a string
        // extra.
        int patient = AppManager.getInstance().getPatientsListDecrypted().get(0).getPatient_id();
        AddCasesActivity add = start(AddCasesActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddCasesActivity.class).putExtra("PatientID", "" + patient));
        type(add, R.id.et_area_nickname, nickname);
        click(add, R.id.btn_add_case);
        // A positive case_id means the sync has replaced the local id with the server's; the case
        // must also exist, since caseNamed returns null until it does.
        waitFor("case synced", () -> !BaseActivity.isSynchingAlreadyInProcess && caseNamed(nickname) != null
                && caseNamed(nickname).getCase_id() > 0);
    }

    /** Waits until no sync runs and none is asked for. */
    private static void syncDone() {
        // The non-empty patient list is also required, so addCase's get(0) always finds a patient
        // after this wait.
        waitFor("sync", () -> !BaseActivity.isSynchingAlreadyInProcess && !AppManager.getInstance().getIsDoSync()
                && !AppManager.getInstance().getPatientsListDecrypted().isEmpty());
    }

    private static CaseModel caseNamed(String nickname) {
        // Searches the case lists of every patient and returns the first case with that nickname,
        // or null if none has it.
        return AppManager.getInstance().getListDataChildCases().values().stream().flatMap(List::stream)
                .filter(c -> nickname.equals(c.getNickname())).findFirst().orElse(null);
    }

    private static AllCasesActivity openCases(String comingFrom) {
        AllCasesActivity list = start(AllCasesActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AllCasesActivity.class).putExtra("ComingFrom", comingFrom));
        // Lets the list finish loading before rows are read.
        settle();
        return list;
    }

    /** A case row of the list's (single) patient, as its adapter binds it. */
    private static View caseRow(AllCasesActivity list, int child) {
        ExpandableListView cases = (ExpandableListView) list.findViewById(R.id.lv_exp);
        // A null convertView makes the adapter build a new row, so the labels reflect the current
        // data.
        return cases.getExpandableListAdapter().getChildView(0, child, false, null, cases);
    }

    /** The home screen's rows, "name count", as its adapter binds them. */
    private static String homeRows() {
        // The home fragment is reached through its static field, which holds the fragment that is
        // showing.
        ExpandableListView list = (ExpandableListView) HomeFragment.homeFragment.getView().findViewById(R.id.lvExp);
        String rows = "";
        // Only group 0 is read; each row is added as its name, a space, its value and a newline.
        for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(0); c++) {
            View row = list.getExpandableListAdapter().getChildView(0, c, false, null, list);
            rows += ((TextView) row.findViewById(R.id.tv_item_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_item_value)).getText() + "\n";
        }
        return rows;
    }

    /** The reminder label of each case row of the list's (single) patient. */
    private static List<String> rowTexts(AllCasesActivity list) {
        List<String> texts = new ArrayList<>();
        // Counts the children of group 0, the list's only patient, so each case gives one label.
        for (int i = 0; i < ((ExpandableListView) list.findViewById(R.id.lv_exp)).getExpandableListAdapter().getChildrenCount(0); i++) {
            texts.add(((TextView) caseRow(list, i).findViewById(R.id.tv_reminder)).getText().toString());
        }
        return texts;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work started by the dialog button run before the test checks results.
        settle();
    }

    /** The home screen's pull-to-refresh, as a swipe starts it. */
    private static void pullToRefresh() throws Exception {
        // The fragment's root view is the SwipeRefreshLayout (fragment_home).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The listener is private to SwipeRefreshLayout; calling onRefresh directly runs what a
        // finished swipe would run.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(HomeFragment.homeFragment.getView())).onRefresh();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(int caseId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (("custom://" + caseId).equals(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData()))) {
                return alarm;
            }
        }
        // Null when the case has no alarm, which the mute checks rely on.
        return null;
    }

    /** The case as the stand-in holds it (what a new device of the user gets). */
    private static JsonObject serverCase(int caseId) {
        for (JsonElement c : serverRecords("cases")) {
            // On the backend, case_id holds the numeric server id.
            if (c.getAsJsonObject().get("case_id").getAsInt() == caseId) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** Another device of the user sends the case as new in a sync, straight to the stand-in; gives its server id. */
    private static int addedByOtherDevice(JsonObject newCase) throws Exception {
        // The sync body lists the case under new_records.cases, as a client would send a case it
        // just made.
        String data = "{\"new_records\":{\"cases\":[" + newCase + "]}}";
        // The backend base URL comes from the dermlitex.backend system property.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("dermlitex.backend")
                + "/index.php/rest_api/sync_data/sync").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // A different device_udid makes the case arrive as another device's change; sync_time 0
        // asks from the start.
        http.getOutputStream().write(("user_id=" + AppManager.getInstance().getMyUserID()
                + "&device_udid=other-device&sync_time=0&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(http.getInputStream(), "UTF-8")).getAsJsonObject();
        // The reply gives the new server id at
        // data.request_records.new_records.cases[0].server_case_id.
        return reply.getAsJsonObject("data").getAsJsonObject("request_records").getAsJsonObject("new_records")
                .getAsJsonArray("cases").get(0).getAsJsonObject().get("server_case_id").getAsInt();
    }
}
